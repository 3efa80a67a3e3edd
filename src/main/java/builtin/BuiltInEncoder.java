/*
 * Selects its behaviour by kind. For kind 1 the object must be a Map.Entry, or the cast throws
 * ClassCastException. Every other kind throws EncodingException; getCanonicalName is null for
 * anonymous and local classes.
 */
package builtin;

import com.google.firebase.encoders.EncodingException;

import java.io.IOException;
import java.util.Map;

import app.protobuf.ProtobufDataEncoder;

import encoders.ObjectEncoder;
import encoders.ObjectEncoderContext;

/**
 * The encoders built in: kind 1 writes a map entry as key (field 1) and value (field 2); any other
 * kind is the fallback for a type with no encoder, which fails.
 */
public final class BuiltInEncoder implements ObjectEncoder<Object> {
    public final int kind;

    public BuiltInEncoder(int kind) {
        this.kind = kind;
    }

    @Override
    public void encode(Object object, ObjectEncoderContext context) throws IOException {
        if (kind == 1) {
            Map.Entry entry = (Map.Entry) object;
            context.add(ProtobufDataEncoder.keyDescriptor, entry.getKey());
            context.add(ProtobufDataEncoder.valueDescriptor, entry.getValue());
            return;
        }
        throw new EncodingException("Couldn't find encoder for type " + object.getClass().getCanonicalName());
    }
}
