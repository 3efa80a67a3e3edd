/*
 * Pairs a field name with its annotations keyed by annotation type, so an encoder can look up, for
 * example, a tag annotation by its class.
 */
package encoders;

import java.lang.annotation.Annotation;
import java.util.Map;

/**
 * A named field of an encoded object and its annotations by type (e.g. its protobuf tag).
 */
public final class FieldDescriptor {
    public final String name;
    public final Map<Class<? extends Annotation>, Annotation> annotations;

    public FieldDescriptor(String name, Map<Class<? extends Annotation>, Annotation> annotations) {
        this.name = name;
        this.annotations = annotations;
    }
}
