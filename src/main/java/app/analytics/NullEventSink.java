/*
 * Supplies one shared Firebase event handler whose handle method ends by throwing instead of
 * returning.
 */
package app.analytics;

public final class NullEventSink implements com.google.firebase.events.EventHandler {

    public static final NullEventSink instance = new NullEventSink();

    @Override
    public final void handle(com.google.firebase.events.Event event) {
        event.getClass();
        throw null;
    }
}
