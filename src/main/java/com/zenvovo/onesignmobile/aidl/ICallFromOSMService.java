/*
 * Defines the binder contract over which a service calls back into a client process with two kinds
 * of message: an event notification, and a response carrying a request id and a result code. Stub
 * is extended on the receiving side, where onTransact unpacks each incoming Parcel and dispatches
 * to the abstract methods. Proxy wraps a remote IBinder and packs the same arguments before
 * calling transact. Both sides must agree on the descriptor token, the transaction codes 1 and 2,
 * and the order of the arguments; changing any of them on one side only breaks every call.
 */
package com.zenvovo.onesignmobile.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallFromOSMService extends IInterface
{
    static abstract class Stub extends Binder implements ICallFromOSMService
    {
        /**
         * Equal to the literal that every transaction below writes and checks; the two must stay
         * identical.
         */
        private static final String DESCRIPTOR = "com.zenvovo.onesignmobile.aidl.ICallFromOSMService";
        static final int TRANSACTION_notificationFromOSM = 1;
        static final int TRANSACTION_responseFromOSM = 2;

        public Stub()
        {
            // Registering this object lets queryLocalInterface in asInterface hand it back
            // directly to callers in the same process.
            attachInterface(this, "com.zenvovo.onesignmobile.aidl.ICallFromOSMService");
        }

        public static ICallFromOSMService asInterface(IBinder ibinder)
        {
            if(ibinder == null)
                return null;
            IInterface iinterface = ibinder.queryLocalInterface("com.zenvovo.onesignmobile.aidl.ICallFromOSMService");
            // A same-process binder yields the Stub itself, so no Parcel marshalling happens; any
            // other binder is wrapped in a Proxy.
            if(iinterface != null && (iinterface instanceof ICallFromOSMService))
                return (ICallFromOSMService)iinterface;
            else
                return new Proxy(ibinder);
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            switch(code)
            {
            default:
                return super.onTransact(code, data, reply, flags);

            // INTERFACE_TRANSACTION: report the descriptor
            case 1598968902: 
                reply.writeString("com.zenvovo.onesignmobile.aidl.ICallFromOSMService");
                return true;

            case 1:
                // Consumes the token written by writeInterfaceToken in the Proxy; the reads that
                // follow must match the Proxy's write order, int then string.
                data.enforceInterface("com.zenvovo.onesignmobile.aidl.ICallFromOSMService");
                notificationFromOSM(data.readInt(), data.readString());
                // The Proxy's reply.readException expects this header before anything else in the
                // reply.
                reply.writeNoException();
                return true;

            case 2:
                data.enforceInterface("com.zenvovo.onesignmobile.aidl.ICallFromOSMService");
                // Leaving the switch reaches the code below, which only code 2 can do because
                // every other case returns; it reads a long, an int and a string, in that order.
                break;
            }
            responseFromOSM(data.readLong(), data.readInt(), data.readString());
            reply.writeNoException();
            return true;
        }

        public static class Proxy
            implements ICallFromOSMService
        {

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return "com.zenvovo.onesignmobile.aidl.ICallFromOSMService";
            }

            public void notificationFromOSM(int event, String payload)
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.zenvovo.onesignmobile.aidl.ICallFromOSMService");
                    data.writeInt(event);
                    data.writeString(payload);
                    // Flags 0 makes this a blocking call that waits for the Stub's reply.
                    mRemote.transact(1, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    // Runs in finally so both pooled parcels are returned even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return;
            }

            public void responseFromOSM(long requestId, int result, String payload)
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.zenvovo.onesignmobile.aidl.ICallFromOSMService");
                    data.writeLong(requestId);
                    data.writeInt(result);
                    data.writeString(payload);
                    mRemote.transact(2, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return;
            }

            private IBinder mRemote;

            public Proxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }
        }

    }


    public abstract void notificationFromOSM(int event, String payload)
        throws RemoteException;

    public abstract void responseFromOSM(long requestId, int result, String payload)
        throws RemoteException;
}
