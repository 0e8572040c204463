package com.ralvenex.myco.movement;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * No-movement events that the device's movement service sends to this app's service.
 */
public interface INoMovementClient extends IInterface {
    boolean onMovement() throws RemoteException;

    boolean onNoMovement() throws RemoteException;

    /**
     * Receives the calls of the remote service and hands them to the implementation.
     */
    abstract class Stub extends Binder implements INoMovementClient {
        public static final String DESCRIPTOR = "com.ralvenex.myco.movement.INoMovementClient";
        static final int TRANSACTION_onMovement = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onNoMovement = IBinder.FIRST_CALL_TRANSACTION + 1;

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
                case TRANSACTION_onMovement:
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeInt(onMovement() ? 1 : 0);
                    return true;
                case TRANSACTION_onNoMovement:
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeInt(onNoMovement() ? 1 : 0);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
