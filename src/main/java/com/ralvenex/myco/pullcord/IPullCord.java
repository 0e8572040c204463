/*
 * A Binder interface with a single call, isAttached. Stub is the service side: it decodes
 * transactions and calls the implementation. Proxy is the client side: it encodes the call and
 * sends it through the remote binder. asInterface chooses between a local object and a Proxy.
 */
package com.ralvenex.myco.pullcord;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPullCord extends IInterface {

    /**
     * The interface token that Proxy writes and onTransact checks, so both sides must use the same
     * string.
     */
    String DESCRIPTOR = "com.ralvenex.myco.pullcord.IPullCord";

    boolean isAttached() throws RemoteException;

    /**
     * A no-op implementation: it has no binder and always reports the cord as not attached.
     */
    class Default implements IPullCord {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public boolean isAttached() {
            return false;
        }
    }

    abstract class Stub extends Binder implements IPullCord {

        /**
         * The transaction code shared by Proxy.isAttached and onTransact.
         */
        static final int TRANSACTION_isAttached = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A binder from the same process returns its own object,
         * so calls run directly; any other binder is wrapped in a Proxy.
         */
        public static IPullCord asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IPullCord) {
                return (IPullCord) iface;
            }
            return new Stub.Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // The interface token is only checked for user call codes, so system codes such as
            // INTERFACE_TRANSACTION are answered without one.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            switch(code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isAttached:
                    final boolean attached = isAttached();
                    reply.writeNoException();
                    // The boolean is sent as 1 or 0; Proxy treats any non-zero value as true.
                    reply.writeInt(attached
                            ? 1
                            : 0);
                    return true;
            }
            // Codes not handled here fall back to the Binder default handling.
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements IPullCord {
            private IBinder mRemote;

            public Proxy(IBinder binder) {
                mRemote = binder;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * The writes and reads must mirror onTransact: first the token, then the exception
             * status, then the int.
             */
            public boolean isAttached() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                boolean attached = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isAttached, data, reply, 0);
                    reply.readException();
                    attached = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return attached;
            }
        }
    }
}
