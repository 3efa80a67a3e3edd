package messages;

/**
 * The root message an encoder writes; its fields come from the encoder registered for it.
 */
public class ProtoMessage {
}
