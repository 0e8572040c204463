/*
 * Defines the binder contract a client uses to call the service: send a request identified by
 * caller, request id and workflow, cancel a request, register or unregister an ICallFromOSMService
 * callback, and check compatibility for a caller and version string. Stub, on the service side,
 * unpacks each Parcel in onTransact and dispatches to the abstract methods. Proxy, on the client
 * side, writes the same fields in the same order and reads the typed reply. A callback crosses as
 * a strong binder and is rebuilt with ICallFromOSMService.Stub.asInterface, so the service gets an
 * object on which it can later call notificationFromOSM and responseFromOSM. Booleans travel as
 * ints, 1 or 0.
 */
package com.zenvovo.onesignmobile.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOSMService extends IInterface
{
    static abstract class Stub extends Binder implements IOSMService
    {
        private static final String DESCRIPTOR = "com.zenvovo.onesignmobile.aidl.IOSMService";
        /**
         * The codes are not declared in numeric order; each must equal the number the matching
         * Proxy method passes to transact.
         */
        static final int TRANSACTION_cancelRequest = 2;
        static final int TRANSACTION_checkCompatibility = 5;
        static final int TRANSACTION_registerCallFromOSM = 3;
        static final int TRANSACTION_request = 1;
        static final int TRANSACTION_unregisterCallFromOSM = 4;

        public Stub()
        {
            attachInterface(this, "com.zenvovo.onesignmobile.aidl.IOSMService");
        }

        public static IOSMService asInterface(IBinder ibinder)
        {
            if(ibinder == null)
                return null;
            IInterface iinterface = ibinder.queryLocalInterface("com.zenvovo.onesignmobile.aidl.IOSMService");
            if(iinterface != null && (iinterface instanceof IOSMService))
                return (IOSMService)iinterface;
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
            // Stays 0 unless checkCompatibility returns true.
            int compatible = 0;
            switch(code)
            {
            default:
                return super.onTransact(code, data, reply, flags);

            // INTERFACE_TRANSACTION: report the descriptor
            case 1598968902: 
                reply.writeString("com.zenvovo.onesignmobile.aidl.IOSMService");
                return true;

            case 1:
                data.enforceInterface("com.zenvovo.onesignmobile.aidl.IOSMService");
                // Java evaluates arguments left to right, so the reads happen as caller,
                // requestId, workflow, params, matching the Proxy's writes.
                String response = request(data.readString(), data.readLong(), data.readInt(), data.readString());
                reply.writeNoException();
                // The string goes after the exception header; a null response crosses as a null
                // string.
                reply.writeString(response);
                return true;

            case 2:
                data.enforceInterface("com.zenvovo.onesignmobile.aidl.IOSMService");
                int cancelResult = cancelRequest(data.readString(), data.readLong());
                reply.writeNoException();
                reply.writeInt(cancelResult);
                return true;

            case 3:
                data.enforceInterface("com.zenvovo.onesignmobile.aidl.IOSMService");
                // asInterface returns null when the client sent a null binder, a Proxy when the
                // callback lives in another process, or the local Stub when it lives in this one.
                int registerResult = registerCallFromOSM(data.readString(), com.zenvovo.onesignmobile.aidl.ICallFromOSMService.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                reply.writeInt(registerResult);
                return true;

            case 4:
                data.enforceInterface("com.zenvovo.onesignmobile.aidl.IOSMService");
                int unregisterResult = unregisterCallFromOSM(data.readString(), com.zenvovo.onesignmobile.aidl.ICallFromOSMService.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                reply.writeInt(unregisterResult);
                return true;

            case 5:
                // Breaking out is the only way to reach the compatibility code after the switch.
                break;
            }
            data.enforceInterface("com.zenvovo.onesignmobile.aidl.IOSMService");
            boolean isCompatible = checkCompatibility(data.readString(), data.readString());
            reply.writeNoException();
            // For example, a true result is written as 1, and the Proxy maps any nonzero value
            // back to true.
            if(isCompatible)
                compatible = 1;
            reply.writeInt(compatible);
            return true;
        }

        public static class Proxy
            implements IOSMService
        {

            public IBinder asBinder()
            {
                return mRemote;
            }

            public boolean checkCompatibility(String caller, String version)
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                boolean compatible;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                // Any nonzero int in the reply counts as compatible.
                compatible = false;
                try
                {
                    data.writeInterfaceToken("com.zenvovo.onesignmobile.aidl.IOSMService");
                    data.writeString(caller);
                    data.writeString(version);
                    mRemote.transact(5, data, reply, 0);
                    reply.readException();
                    int value = reply.readInt();
                    if(value != 0)
                        compatible = true;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return compatible;
            }

            public int cancelRequest(String caller, long requestId)
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                int result;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                result = -1;
                int value;
                try
                {
                    data.writeInterfaceToken("com.zenvovo.onesignmobile.aidl.IOSMService");
                    data.writeString(caller);
                    data.writeLong(requestId);
                    mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    // The service's int is returned unchanged; its meaning is set by the service.
                    value = reply.readInt();
                    result = value;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public String getInterfaceDescriptor()
            {
                return "com.zenvovo.onesignmobile.aidl.IOSMService";
            }

            public int registerCallFromOSM(String caller, ICallFromOSMService callback)
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                int result;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                result = -1;

                IBinder binder = null;
                int value = 0;
                try
                {
                    data.writeInterfaceToken("com.zenvovo.onesignmobile.aidl.IOSMService");
                    data.writeString(caller);
                    // A null callback is sent as a null binder, which the Stub turns back into
                    // null through asInterface.
                    if(callback != null)
                        binder = callback.asBinder();
                    // For a local Stub, writeStrongBinder passes a reference that the service can
                    // use to call back into this process.
                    data.writeStrongBinder(binder);
                    mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    value = reply.readInt();
                    result = value;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public String request(String caller, long requestId, int workflow, String params)
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                String response;
                try
                {
                    data.writeInterfaceToken("com.zenvovo.onesignmobile.aidl.IOSMService");
                    data.writeString(caller);
                    data.writeLong(requestId);
                    data.writeInt(workflow);
                    data.writeString(params);
                    // Flags 0 blocks the calling thread until the service's request implementation
                    // returns.
                    mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    response = reply.readString();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                // May be null if the service wrote a null string.
                return response;
            }

            public int unregisterCallFromOSM(String caller, ICallFromOSMService callback)
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                int result;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                result = 0;
                IBinder binder = null;
                try
                {
                    data.writeInterfaceToken("com.zenvovo.onesignmobile.aidl.IOSMService");
                    data.writeString(caller);
                    // Same null handling as in registerCallFromOSM, so the service receives the
                    // same kind of callback reference for both calls.
                    if(callback != null)
                         binder = callback.asBinder();
                    data.writeStrongBinder(binder);
                    mRemote.transact(4, data, reply, 0);
                    reply.readException();
                    // An int read straight from the reply; as with registration, its meaning is
                    // set by the service.
                    result = reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Binder of the remote Stub; asBinder exposes it so the proxy can itself be sent
             * across another binder call.
             */
            private IBinder mRemote;

            public Proxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }
        }

    }


    public abstract int cancelRequest(String caller, long requestId)
        throws RemoteException;

    public abstract boolean checkCompatibility(String caller, String version)
        throws RemoteException;

    public abstract int registerCallFromOSM(String caller, ICallFromOSMService callback)
        throws RemoteException;

    /**
     * Carries the request id as a long, the same type used by cancelRequest and by
     * ICallFromOSMService.responseFromOSM.
     */
    public abstract String request(String caller, long requestId, int workflow, String params)
        throws RemoteException;

    public abstract int unregisterCallFromOSM(String caller, ICallFromOSMService callback)
        throws RemoteException;
}
