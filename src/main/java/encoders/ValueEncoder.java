/*
 * Turns an object into one plain value written through a ValueContext.
 */
package encoders;

import java.io.IOException;

/**
 * Encodes an object as one plain value added to the context.
 */
public interface ValueEncoder<T> {
    void encode(T value, ValueContext context) throws IOException;
}
