/*
 * Each overload returns a context so calls can be chained; the Object overload takes nested values
 * such as map keys.
 */
package encoders;

import java.io.IOException;

/**
 * Takes the fields of an object being encoded.
 */
public interface ObjectEncoderContext {
    ObjectEncoderContext add(FieldDescriptor field, int value) throws IOException;

    ObjectEncoderContext add(FieldDescriptor field, long value) throws IOException;

    ObjectEncoderContext add(FieldDescriptor field, boolean value) throws IOException;

    ObjectEncoderContext add(FieldDescriptor field, Object value) throws IOException;
}
