/*
 * Defines a Binder interface through which a client registers and removes DaoListener callbacks
 * and sends control calls: delay, priority, cancel and flush. IPublishBridgeStub is the service
 * side; its onTransact unpacks each transaction code from 1 to 6 and calls the matching abstract
 * method. IPublishBridgeProxy is the client side; it packs arguments into Parcels after the
 * interface token and sends them through the remote binder. Four calls are one-way and return at
 * once, while flush and setPriority are two-way: the caller blocks until the service replies, and
 * an exception from the service is rethrown locally. Listeners cross the boundary as binders: the
 * proxy sends the listener's binder and the stub rebuilds a DaoListener from it with asInterface.
 */
package com.soldelix.bizgroup;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPublishBridge extends IInterface {

    abstract class IPublishBridgeStub extends Binder implements IPublishBridge {
        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class IPublishBridgeProxy implements IPublishBridge {
            /**
             * Fallback implementation read by getDefaultImpl and used when transact reports the
             * call as not handled.
             */
            public static IPublishBridge instance;
            private IBinder remote;

            IPublishBridgeProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void setPriority(int priority) throws RemoteException {
                Parcel data = Parcel.obtain();
                // A reply parcel together with flags 0 makes this a blocking two-way call.
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.soldelix.bizgroup.IPublishBridge");
                    data.writeInt(priority);
                    // If the binder reports the call as not handled and a default implementation
                    // is set, the call is sent there. Otherwise readException rethrows any
                    // exception the service wrote, and returns normally after writeNoException.
                    if (!this.remote.transact(6, data, reply, 0) && IPublishBridgeStub.getDefaultImpl() != null) {
                        IPublishBridgeStub.getDefaultImpl().setPriority(priority);
                    } else {
                        reply.readException();
                    }
                } finally {
                    // Both parcels are recycled in finally, even when readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancel() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.soldelix.bizgroup.IPublishBridge");
                    // Flag 1 is FLAG_ONEWAY with no reply parcel, so cancel returns without
                    // waiting and no exception comes back.
                    if (!this.remote.transact(4, data, null, 1) && IPublishBridgeStub.getDefaultImpl() != null) {
                        IPublishBridgeStub.getDefaultImpl().cancel();
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void registerListener(DaoListener daoListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.soldelix.bizgroup.IPublishBridge");
                    // A null listener is sent as a null binder, and the stub's asInterface then
                    // turns it back into null.
                    data.writeStrongBinder(daoListener != null ? daoListener.asBinder() : null);
                    if (!this.remote.transact(1, data, null, 1) && IPublishBridgeStub.getDefaultImpl() != null) {
                        IPublishBridgeStub.getDefaultImpl().registerListener(daoListener);
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void unregisterListener(DaoListener daoListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.soldelix.bizgroup.IPublishBridge");
                    data.writeStrongBinder(daoListener != null ? daoListener.asBinder() : null);
                    if (!this.remote.transact(2, data, null, 1) && IPublishBridgeStub.getDefaultImpl() != null) {
                        IPublishBridgeStub.getDefaultImpl().unregisterListener(daoListener);
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void setDelay(long delay) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.soldelix.bizgroup.IPublishBridge");
                    // Sent as a long; the stub reads it back with readLong under code 3.
                    data.writeLong(delay);
                    if (!this.remote.transact(3, data, null, 1) && IPublishBridgeStub.getDefaultImpl() != null) {
                        IPublishBridgeStub.getDefaultImpl().setDelay(delay);
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void flush() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.soldelix.bizgroup.IPublishBridge");
                    // Same two-way pattern as setPriority, but with no arguments.
                    if (!this.remote.transact(5, data, reply, 0) && IPublishBridgeStub.getDefaultImpl() != null) {
                        IPublishBridgeStub.getDefaultImpl().flush();
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public IPublishBridgeStub() {
            // Attaching under the descriptor lets asInterface hand this object straight to callers
            // in the same process.
            attachInterface(this, "com.soldelix.bizgroup.IPublishBridge");
        }

        /**
         * Returns null for a null binder, the local object when the binder lives in this process,
         * or otherwise a new proxy around the remote binder.
         */
        public static IPublishBridge asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("com.soldelix.bizgroup.IPublishBridge");
            if (local != null && local instanceof IPublishBridge) {
                return (IPublishBridge) local;
            }
            return new IPublishBridgeProxy(binder);
        }

        public static IPublishBridge getDefaultImpl() {
            return IPublishBridgeProxy.instance;
        }

        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            // Code 1598968902 is answered with the descriptor string; every other code goes
            // through the switch.
            if (code != 1598968902) {
                switch (code) {
                    case 1:
                        parcel.enforceInterface("com.soldelix.bizgroup.IPublishBridge");
                        // The received binder is turned back into a DaoListener. For a remote
                        // listener this is a DaoListenerProxy, so events sent through it go back
                        // one-way.
                        registerListener(DaoListener.DaoListenerStub.asInterface(parcel.readStrongBinder()));
                        return true;
                    case 2:
                        parcel.enforceInterface("com.soldelix.bizgroup.IPublishBridge");
                        unregisterListener(DaoListener.DaoListenerStub.asInterface(parcel.readStrongBinder()));
                        return true;
                    case 3:
                        parcel.enforceInterface("com.soldelix.bizgroup.IPublishBridge");
                        setDelay(parcel.readLong());
                        return true;
                    case 4:
                        parcel.enforceInterface("com.soldelix.bizgroup.IPublishBridge");
                        cancel();
                        return true;
                    case 5:
                        parcel.enforceInterface("com.soldelix.bizgroup.IPublishBridge");
                        flush();
                        // Only the two-way codes 5 and 6 write writeNoException, which the proxy's
                        // readException then consumes; the one-way codes have no reply to write.
                        reply.writeNoException();
                        return true;
                    case 6:
                        parcel.enforceInterface("com.soldelix.bizgroup.IPublishBridge");
                        setPriority(parcel.readInt());
                        reply.writeNoException();
                        return true;
                    default:
                        // Codes outside 1 to 6 fall back to Binder's default handling.
                        return super.onTransact(code, parcel, reply, flags);
                }
            } else {
                reply.writeString("com.soldelix.bizgroup.IPublishBridge");
                return true;
            }
        }
    }

    void cancel() throws RemoteException;

    void flush() throws RemoteException;

    void registerListener(DaoListener daoListener) throws RemoteException;

    void setDelay(long delay) throws RemoteException;

    void setPriority(int priority) throws RemoteException;

    void unregisterListener(DaoListener daoListener) throws RemoteException;
}
