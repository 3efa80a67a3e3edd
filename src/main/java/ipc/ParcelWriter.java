/*
 * Static helper that writes an interface's binder, or a null binder for null, into a binder call's
 * Parcel.
 */
package ipc;

import android.os.IInterface;
import android.os.Parcel;

/**
 * Writes interfaces into binder call parcels.
 */
public final class ParcelWriter {
    private ParcelWriter() {
    }

    /** Writes the interface's binder; null writes a null binder. */
    public static void writeInterface(Parcel data, IInterface iInterface) {
        data.writeStrongBinder(iInterface == null ? null : iInterface.asBinder());
    }
}
