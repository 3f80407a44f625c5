/*
 * Defines the binder interface for controlling a task's progress source across processes:
 * registering IProgressHandler callbacks, interrupting the task and asking for a description. The
 * serving side extends Stub, whose onTransact turns each incoming transaction back into a call on
 * itself. Proxy, which asInterface hands out for a remote binder, writes each call into a Parcel,
 * sends it and reads the reply. Both sides must agree on the descriptor, on the transaction codes
 * and on the order in which each argument and result is written and read.
 */
package core.meta.metaapp.common.progress;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IProgressListener extends IInterface {
    /**
     * @param handler callback handler
     * @return handler id, or -1 on failure
     * @throws RemoteException if the remote call fails
     */
    int addHandler(IProgressHandler handler) throws RemoteException;

    /**
     * @param handler callback handler
     * @return handler id, or -1 on failure
     * @throws RemoteException if the remote call fails
     */
    int addUniqueHandler(IProgressHandler handler) throws RemoteException;

    /**
     * Interrupt the current task
     *
     * @throws RemoteException if the remote call fails
     */
    void interrupt() throws RemoteException;

    /**
     * Returns a description of the current execution status
     *
     * @return description
     * @throws RemoteException if the remote call fails
     */
    String desc() throws RemoteException;

    /**
     * Binder stub of {@link IProgressListener}
     */
    abstract class Stub extends Binder implements IProgressListener {
        /**
         * Proxy writes this as the interface token and onTransact checks it with enforceInterface,
         * so a parcel meant for another interface is rejected.
         */
        private static final String DESCRIPTOR = "core.meta.metaapp.common.progress.IProgressListener";
        /**
         * These codes pick the method on the wire; changing one on only one side sends calls to
         * the wrong method.
         */
        static final int TRANSACTION_addHandler = 1;
        static final int TRANSACTION_addUniqueHandler = 2;
        static final int TRANSACTION_interrupt = 3;
        static final int TRANSACTION_desc = 4;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process finds it.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IProgressListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                // In the same process the Stub itself is returned and calls go straight to it;
                // otherwise a Proxy wraps the binder.
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof IProgressListener) ? (IProgressListener) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            IProgressHandler _arg0;
            int _result;
            switch (code) {
                case TRANSACTION_addHandler:
                    data.enforceInterface(descriptor);
                    _arg0 = IProgressHandler.Stub.asInterface(data.readStrongBinder());
                    _result = this.addHandler(_arg0);
                    // writeNoException must come before the result, because the proxy's
                    // readException reads that header first.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case TRANSACTION_addUniqueHandler:
                    data.enforceInterface(descriptor);
                    _arg0 = IProgressHandler.Stub.asInterface(data.readStrongBinder());
                    _result = this.addUniqueHandler(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case TRANSACTION_interrupt:
                    data.enforceInterface(descriptor);
                    this.interrupt();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_desc:
                    data.enforceInterface(descriptor);
                    String _result2 = this.desc();
                    reply.writeNoException();
                    reply.writeString(_result2);
                    return true;
                // Answers Binder's standard query for the interface descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                default:
                    // Any other code falls through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IProgressListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public int addHandler(IProgressHandler _handler) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null handler is sent as a null binder instead of failing here.
                    IBinder handlerBinder = _handler != null ? _handler.asBinder() : null;
                    _data.writeStrongBinder(handlerBinder);
                    // Flags 0 makes this a blocking two-way call, so the reply is filled by the
                    // time transact returns.
                    this.mRemote.transact(TRANSACTION_addHandler, _data, _reply, 0);
                    // Rethrows any exception the remote side wrote in place of the no-exception
                    // header, before the result is read.
                    _reply.readException();
                    result = _reply.readInt();
                } finally {
                    // Both parcels go back to the pool in finally, so a RemoteException from
                    // transact or readException does not leak them.
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            public int addUniqueHandler(IProgressHandler _handler) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    IBinder handlerBinder = _handler != null ? _handler.asBinder() : null;
                    _data.writeStrongBinder(handlerBinder);
                    this.mRemote.transact(TRANSACTION_addUniqueHandler, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            public void interrupt() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The reply is read even though there is no return value, so an exception
                    // thrown remotely by interrupt still reaches the caller.
                    this.mRemote.transact(TRANSACTION_interrupt, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public String desc() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                String value;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_desc, _data, _reply, 0);
                    _reply.readException();
                    // Reads the string the stub wrote after its no-exception header.
                    value = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return value;
            }
        }
    }
}
