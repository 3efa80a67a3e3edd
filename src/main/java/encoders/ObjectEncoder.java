/*
 * Describes an object as named fields instead of one value.
 */
package encoders;

import java.io.IOException;

/**
 * Encodes an object as its fields, added one by one to the context.
 */
public interface ObjectEncoder<T> {
    void encode(T object, ObjectEncoderContext context) throws IOException;
}
