/*
 * Binder callback that another process implements so that it can supply a shortcut's display name
 * and icon; each method receives a value and returns the one to use. Stub is the receiving side:
 * onTransact unmarshals a call by its transaction code, invokes the implementation and writes the
 * result. Proxy is the calling side and writes the same layout. Both sides must agree on
 * DESCRIPTOR, the transaction numbers and the field order, including the int flag that marks a
 * null Bitmap.
 */
package core.meta.metaapp.clvoc.server.item;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * 多进程回调接口.
 */
public interface IShortcutPropertyCallback extends android.os.IInterface {
    String getName(String name) throws android.os.RemoteException;

    android.graphics.Bitmap getIcon(android.graphics.Bitmap icon) throws android.os.RemoteException;

    /**
     * Binder stub for IShortcutPropertyCallback.
     */
    abstract class Stub extends Binder implements IShortcutPropertyCallback {
        /**
         * Written as the interface token by Proxy and checked by enforceInterface in onTransact,
         * so a call whose token differs is rejected.
         */
        private static final String DESCRIPTOR =
                "core.meta.metaapp.clvoc.server.item.IShortcutPropertyCallback";
        /**
         * Both sides read these constants, so changing a number changes which method an incoming
         * call reaches.
         */
        static final int TRANSACTION_getIcon = 1;
        static final int TRANSACTION_getName = 2;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it when the
            // caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Converts an IBinder to a IShortcutPropertyCallback interface.
         * Returns null if the IBinder is null.
         *
         * @param obj real binder object.
         * @return interface of IShortcutPropertyCallback
         */
        public static IShortcutPropertyCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the implementation is returned directly and calls skip
            // parceling; across processes the binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IShortcutPropertyCallback) {
                return (IShortcutPropertyCallback) iin;
            }
            return new IShortcutPropertyCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                case TRANSACTION_getIcon:
                    data.enforceInterface(descriptor);
                    Bitmap icon;
                    // A nullable Bitmap travels as an int flag followed by the bitmap only when
                    // the flag is non-zero; a flag of 0 means null.
                    if ((0 != data.readInt())) {
                        icon = Bitmap.CREATOR.createFromParcel(data);
                    } else {
                        icon = null;
                    }
                    Bitmap result = this.getIcon(icon);
                    // The no-exception header goes before the result, because the proxy calls
                    // readException before it reads any result.
                    reply.writeNoException();
                    if ((result != null)) {
                        reply.writeInt(1);
                        // The flag marks this bitmap as a return value being written into the
                        // reply.
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_getName:
                    data.enforceInterface(descriptor);
                    String name = data.readString();
                    String resultName = this.getName(name);
                    reply.writeNoException();
                    reply.writeString(resultName);
                    return true;
                // Answers an interface query with the descriptor; any other code is passed on to
                // Binder's default handling.
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IShortcutPropertyCallback {
            /**
             * Remote binder that every call is sent through; asBinder returns it instead of the
             * proxy.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public Bitmap getIcon(Bitmap icon) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((icon != null)) {
                        data.writeInt(1);
                        icon.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes this a two-way call, so it waits until the other side has
                    // filled the reply.
                    mRemote.transact(Stub.TRANSACTION_getIcon, data, reply, 0);
                    // Rethrows in the caller any exception the remote side recorded, before the
                    // result is read.
                    reply.readException();
                    Bitmap result;
                    if ((0 != reply.readInt())) {
                        result = Bitmap.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                    return result;
                } finally {
                    // Both parcels go back to the pool in finally, even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getName(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    mRemote.transact(Stub.TRANSACTION_getName, data, reply, 0);
                    reply.readException();
                    // The remote name may be null, since writeString and readString carry null.
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }

}
