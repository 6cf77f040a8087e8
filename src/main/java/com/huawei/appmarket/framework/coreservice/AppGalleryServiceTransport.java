/*
 * Binder IPC contract with a single call, transfer, which hands a DataHolder and a callback binder
 * to a service. Stub.asInterface returns the same-process implementation when the binder already
 * holds one. Otherwise it wraps the binder in Proxy2, which marshals the arguments into a Parcel
 * and transacts call code 1 to the remote side. When the remote does not handle the transaction
 * and a default implementation is registered, the proxy forwards the call to that default instead.
 */
package com.huawei.appmarket.framework.coreservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AppGalleryServiceTransport extends IInterface {
    void transfer(DataHolder dataHolder, TransportCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements AppGalleryServiceTransport {
        public static AppGalleryServiceTransport getDefaultImpl() {
            return Proxy2.sDefaultImpl;
        }

        public static AppGalleryServiceTransport asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.huawei.appmarket.framework.coreservice.IAppGalleryServiceTransport");
            // queryLocalInterface yields an object only when the binder lives in this process, so
            // a local caller skips marshalling and every other caller gets a Proxy2.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof AppGalleryServiceTransport)) ? new Proxy2(iBinder) : (AppGalleryServiceTransport) queryLocalInterface;
        }

        private static class Proxy2 implements AppGalleryServiceTransport {
            private IBinder remote;
            public static AppGalleryServiceTransport sDefaultImpl;

            Proxy2(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public void transfer(DataHolder dataHolder, TransportCallback callback) throws RemoteException {
                // The request and reply parcels come from the Parcel pool and are returned to it
                // in the finally block, even when transact or readException throws.
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.huawei.appmarket.framework.coreservice.IAppGalleryServiceTransport");
                    // A 1 or 0 flag precedes the holder so the receiving side can tell whether
                    // holder data follows.
                    if (dataHolder != null) {
                        obtain.writeInt(1);
                        dataHolder.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // A null callback is sent as a null binder rather than being skipped, so the
                    // receiver always reads the same number of fields.
                    obtain.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Falls back to the default implementation when the remote side does not handle the call
                    if (this.remote.transact(1, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        // readException rethrows any exception that the remote side wrote into the
                        // reply.
                        obtain2.readException();
                        return;
                    }
                    Stub.getDefaultImpl().transfer(dataHolder, callback);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, so passing the proxy back through
                // writeStrongBinder sends the original binder.
                return this.remote;
            }
        }
    }
}
