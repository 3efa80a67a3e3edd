/*
 * Implements the Protobuf annotation interface as a plain class, so an annotation value can be
 * built from a tag number at run time. annotationType reports Protobuf.class, so the value reads
 * as a @Protobuf.
 */
package app.protobuf;

import com.google.firebase.encoders.proto.Protobuf;

import java.lang.annotation.Annotation;

/**
 * A @Protobuf annotation made at run time for a field: its tag, default int encoding.
 */
public final class ProtobufConfig implements Protobuf {
    public final int tag;

    public ProtobufConfig(int tag) {
        this.tag = tag;
    }

    @Override
    public int tag() {
        return tag;
    }

    @Override
    public IntEncoding intEncoding() {
        return IntEncoding.DEFAULT;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return Protobuf.class;
    }
}
