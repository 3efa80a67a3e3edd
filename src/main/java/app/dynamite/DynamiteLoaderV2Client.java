/*
 * Binder client for IDynamiteLoaderV2 that follows the same request pattern as
 * DynamiteLoaderClient. It writes the wrapper, module name, version and extra wrapper in that
 * order, and the strong binder in the reply becomes the returned IObjectWrapper.
 */
package app.dynamite;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BaseProxy;

import ipc.ParcelWriter;

import com.google.android.gms.dynamic.IObjectWrapper;

public final class DynamiteLoaderV2Client extends BaseProxy {
    public DynamiteLoaderV2Client(IBinder remote) {
        super(remote, "com.google.android.gms.dynamite.IDynamiteLoaderV2", 1);
    }

    public final IObjectWrapper loadModuleV2(IObjectWrapper wrapper, String moduleName, int version, IObjectWrapper extraWrapper) throws RemoteException {
        Parcel data = obtainData();
        ParcelWriter.writeInterface(data, wrapper);
        data.writeString(moduleName);
        data.writeInt(version);
        ParcelWriter.writeInterface(data, extraWrapper);
        Parcel reply = transact(data, 2);
        // Stub.asInterface yields null when the reply carries no binder.
        IObjectWrapper module = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return module;
    }

    public final IObjectWrapper loadModuleWithFallbackV2(IObjectWrapper wrapper, String moduleName, int version, IObjectWrapper extraWrapper) throws RemoteException {
        Parcel data = obtainData();
        ParcelWriter.writeInterface(data, wrapper);
        data.writeString(moduleName);
        data.writeInt(version);
        ParcelWriter.writeInterface(data, extraWrapper);
        // Same parcel layout as loadModuleV2; only the transaction code differs, 3 instead of 2.
        Parcel reply = transact(data, 3);
        IObjectWrapper module = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return module;
    }
}
