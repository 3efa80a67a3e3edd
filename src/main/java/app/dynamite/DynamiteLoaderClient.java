/*
 * Binder client for the IDynamiteLoader interface. Each method fills a parcel from obtainData with
 * the caller's wrapper, the module name and its own further arguments, sends it with its own
 * transaction code, and turns the strong binder in the reply into an IObjectWrapper. The write
 * order in each method is the wire format, so it must match the order the remote side reads. The
 * reply parcel is recycled once the binder has been read from it.
 */
package app.dynamite;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BaseProxy;

import ipc.ParcelWriter;

import com.google.android.gms.dynamic.IObjectWrapper;

public final class DynamiteLoaderClient extends BaseProxy {
    public DynamiteLoaderClient(IBinder remote) {
        super(remote, "com.google.android.gms.dynamite.IDynamiteLoader", 1);
    }

    public final IObjectWrapper loadModule(IObjectWrapper wrapper, String moduleName, int version) throws RemoteException {
        Parcel data = obtainData();
        ParcelWriter.writeInterface(data, wrapper);
        data.writeString(moduleName);
        data.writeInt(version);
        Parcel reply = transact(data, 2);
        // Stub.asInterface returns null for a null binder, so an empty reply yields a null result.
        IObjectWrapper module = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        // The wrapper keeps the binder itself, so the reply can be recycled before returning.
        reply.recycle();
        return module;
    }

    public final IObjectWrapper loadModuleWithFallback(IObjectWrapper wrapper, String moduleName, int version, IObjectWrapper extraWrapper) throws RemoteException {
        Parcel data = obtainData();
        ParcelWriter.writeInterface(data, wrapper);
        data.writeString(moduleName);
        data.writeInt(version);
        // The extra wrapper is written last, after the version, and the call uses transaction code
        // 8 instead of 2.
        ParcelWriter.writeInterface(data, extraWrapper);
        Parcel reply = transact(data, 8);
        IObjectWrapper module = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return module;
    }

    public final IObjectWrapper createModuleContext(IObjectWrapper wrapper, String moduleName, int version) throws RemoteException {
        Parcel data = obtainData();
        ParcelWriter.writeInterface(data, wrapper);
        data.writeString(moduleName);
        data.writeInt(version);
        Parcel reply = transact(data, 4);
        IObjectWrapper module = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return module;
    }

    public final IObjectWrapper loadModuleWithLocal(IObjectWrapper wrapper, String moduleName, boolean flag, long value) throws RemoteException {
        Parcel data = obtainData();
        ParcelWriter.writeInterface(data, wrapper);
        data.writeString(moduleName);
        // The boolean is sent as an int, 1 for true and 0 for false, and is followed by the long.
        data.writeInt(flag ? 1 : 0);
        data.writeLong(value);
        Parcel reply = transact(data, 7);
        IObjectWrapper module = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return module;
    }
}
