package com.ralvenex.myco.movement;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Man-down events that the device's movement service sends to this app's service.
 */
public interface IManDownClient extends IInterface {
    boolean onManDown() throws RemoteException;

    boolean onManUp() throws RemoteException;

    /**
     * Receives the calls of the remote service and hands them to the implementation.
     */
    abstract class Stub extends Binder implements IManDownClient {
        public static final String DESCRIPTOR = "com.ralvenex.myco.movement.IManDownClient";
        static final int TRANSACTION_onManDown = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onManUp = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onManDown:
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeInt(onManDown() ? 1 : 0);
                    return true;
                case TRANSACTION_onManUp:
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeInt(onManUp() ? 1 : 0);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
