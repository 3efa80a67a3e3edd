/*
 * Receives the single value of a value-encoded object; each add returns a context for chaining.
 */
package encoders;

import java.io.IOException;

/**
 * Takes the one value an object is encoded as.
 */
public interface ValueContext {
    ValueContext add(String string) throws IOException;

    ValueContext add(boolean value) throws IOException;
}
