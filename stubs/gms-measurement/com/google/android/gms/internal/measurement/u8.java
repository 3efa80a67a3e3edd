package com.google.android.gms.internal.measurement;

/**
 * Stand-in for a GMS measurement flag holder (no registry serves play-services-measurement): b is
 * its supplier, a() gives the flag set and i() its boolean flag. No measurement service can be had
 * here, so the flag is read from the system property "measurement.flag.i" (off when unset).
 */
public final class u8 {
    public static final u8 b = new u8();

    public u8 a() {
        return this;
    }

    public boolean i() {
        return Boolean.getBoolean("measurement.flag.i");
    }
}
