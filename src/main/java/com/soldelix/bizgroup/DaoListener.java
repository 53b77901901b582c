/*
 * Defines a one-way Binder callback interface with four events: item inserted, item updated, sync
 * complete and clear. DaoListenerStub is the receiving side, a Binder that implementers extend;
 * its onTransact unpacks each incoming transaction and calls the matching abstract method.
 * DaoListenerProxy is the sending side that asInterface returns for a remote binder: each method
 * packs its arguments into a Parcel and sends it under a transaction code from 1 to 4. For each
 * code the proxy's write order and the stub's read order must stay identical, or fields are read
 * back as the wrong values.
 */
package com.soldelix.bizgroup;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DaoListener extends IInterface {

    abstract class DaoListenerStub extends Binder implements DaoListener {
        /**
         * Wraps a remote binder. Every call is sent one-way, so it returns without waiting and the
         * receiver's exceptions never reach the caller.
         */
        private static class DaoListenerProxy implements DaoListener {
            /**
             * Fallback returned by getDefaultImpl and used only when transact reports the call as
             * not handled.
             */
            public static DaoListener instance;
            private IBinder remote;

            DaoListenerProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onItemInserted(int code, int position, long id, int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    // The descriptor token lets the stub's enforceInterface reject parcels that
                    // were meant for another interface.
                    data.writeInterfaceToken("com.soldelix.bizgroup.DaoListener");
                    data.writeInt(code);
                    data.writeInt(position);
                    data.writeLong(id);
                    data.writeInt(status);
                    // Flag 1 is FLAG_ONEWAY, with a null reply parcel. If the binder reports the
                    // call as not handled and a default implementation is set, the same call goes
                    // to that implementation instead.
                    if (!this.remote.transact(1, data, null, 1) && DaoListenerStub.getDefaultImpl() != null) {
                        DaoListenerStub.getDefaultImpl().onItemInserted(code, position, id, status);
                    }
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when writing or
                    // transacting throws.
                    data.recycle();
                }
            }

            @Override
            public void onItemUpdated(int code, int position, String value, int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.soldelix.bizgroup.DaoListener");
                    data.writeInt(code);
                    data.writeInt(position);
                    // Layout for code 2 is int, int, string, int, mirrored by the reads in
                    // onTransact.
                    data.writeString(value);
                    data.writeInt(status);
                    if (!this.remote.transact(2, data, null, 1) && DaoListenerStub.getDefaultImpl() != null) {
                        DaoListenerStub.getDefaultImpl().onItemUpdated(code, position, value, status);
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onSyncComplete() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.soldelix.bizgroup.DaoListener");
                    if (!this.remote.transact(3, data, null, 1) && DaoListenerStub.getDefaultImpl() != null) {
                        DaoListenerStub.getDefaultImpl().onSyncComplete();
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onClear() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.soldelix.bizgroup.DaoListener");
                    if (!this.remote.transact(4, data, null, 1) && DaoListenerStub.getDefaultImpl() != null) {
                        DaoListenerStub.getDefaultImpl().onClear();
                    }
                } finally {
                    data.recycle();
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public DaoListenerStub() {
            // Registers this object under the descriptor so that queryLocalInterface finds it when
            // the binder is used inside the same process.
            attachInterface(this, "com.soldelix.bizgroup.DaoListener");
        }

        /**
         * Returns null for a null binder. When the binder lives in this process it returns the
         * object itself, so calls skip parceling; otherwise it returns a new proxy.
         */
        public static DaoListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("com.soldelix.bizgroup.DaoListener");
            if (local != null && local instanceof DaoListener) {
                return (DaoListener) local;
            }
            return new DaoListenerProxy(binder);
        }

        public static DaoListener getDefaultImpl() {
            return DaoListenerProxy.instance;
        }

        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            // Codes 1 to 4 match the proxy's codes for onItemInserted, onItemUpdated,
            // onSyncComplete and onClear. Each branch checks the token and then reads the
            // arguments; Java evaluates call arguments left to right, so the reads follow the
            // written order. No reply is written, which matches the one-way sends.
            if (code != 1) {
                if (code == 2) {
                    parcel.enforceInterface("com.soldelix.bizgroup.DaoListener");
                    onItemUpdated(parcel.readInt(), parcel.readInt(), parcel.readString(), parcel.readInt());
                    return true;
                } else if (code == 3) {
                    parcel.enforceInterface("com.soldelix.bizgroup.DaoListener");
                    onSyncComplete();
                    return true;
                } else if (code == 4) {
                    parcel.enforceInterface("com.soldelix.bizgroup.DaoListener");
                    onClear();
                    return true;
                } else if (code != 1598968902) {
                    return super.onTransact(code, parcel, reply, flags);
                } else {
                    reply.writeString("com.soldelix.bizgroup.DaoListener");
                    return true;
                }
            } else {
                parcel.enforceInterface("com.soldelix.bizgroup.DaoListener");
                onItemInserted(parcel.readInt(), parcel.readInt(), parcel.readLong(), parcel.readInt());
                return true;
            }
        }
    }

    void onClear() throws RemoteException;

    void onItemInserted(int code, int position, long id, int status) throws RemoteException;

    void onItemUpdated(int code, int position, String value, int status) throws RemoteException;

    void onSyncComplete() throws RemoteException;
}
