package com.ralvenex.myco.movement;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The device's movement service, as this app calls it: man-down and no-movement detection
 * switched on and off, and their state read.
 */
public interface IMovementService extends IInterface {
    boolean enableManDown() throws RemoteException;

    boolean disableManDown() throws RemoteException;

    boolean enableNoMovement() throws RemoteException;

    boolean disableNoMovement() throws RemoteException;

    int getManDownDetectionTimeout() throws RemoteException;

    int getNoMovementDetectionTimeout() throws RemoteException;

    boolean isManDownEnabled() throws RemoteException;

    boolean isManDownTriggered() throws RemoteException;

    boolean isNoMovementEnabled() throws RemoteException;

    boolean isNoMovementTriggered() throws RemoteException;

    /**
     * Turns the binder of the remote service into calls of this interface.
     */
    abstract class Stub {
        public static final String DESCRIPTOR = "com.ralvenex.myco.movement.IMovementService";
        static final int TRANSACTION_enableManDown = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_disableManDown = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_enableNoMovement = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_disableNoMovement = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getManDownDetectionTimeout = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getNoMovementDetectionTimeout = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_isManDownEnabled = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_isManDownTriggered = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_isNoMovementEnabled = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_isNoMovementTriggered = IBinder.FIRST_CALL_TRANSACTION + 9;

        private Stub() {
        }

        public static IMovementService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMovementService) {
                return (IMovementService) local;
            }
            return new Proxy(binder);
        }

        private static final class Proxy implements IMovementService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean enableManDown() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_enableManDown, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean disableManDown() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_disableManDown, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean enableNoMovement() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_enableNoMovement, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean disableNoMovement() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_disableNoMovement, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getManDownDetectionTimeout() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getManDownDetectionTimeout, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getNoMovementDetectionTimeout() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getNoMovementDetectionTimeout, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isManDownEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isManDownEnabled, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isManDownTriggered() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isManDownTriggered, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isNoMovementEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isNoMovementEnabled, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isNoMovementTriggered() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isNoMovementTriggered, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
