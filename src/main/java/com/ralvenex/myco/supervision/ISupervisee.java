package com.ralvenex.myco.supervision;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface called by the supervisor when supervision of an application has started.
 */
public interface ISupervisee extends IInterface
{
	String DESCRIPTOR = "com.ralvenex.myco.supervision.ISupervisee";

	/**
	 * Local-side IPC implementation stub class.
	 */
	abstract class Stub extends Binder implements ISupervisee
	{
		/**
		 * Both Stub and Proxy use this code, so the supervisor's copy of the interface must use
		 * the same value, or calls reach the default branch.
		 */
		static final int TRANSACTION_onSupervisionStarted = IBinder.FIRST_CALL_TRANSACTION + 1;

		/**
		 * Construct the stub and attach it to the interface.
		 */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ISupervisee interface, generating a proxy if needed.
		 */
		public static ISupervisee asInterface(IBinder obj)
		{
			if((obj==null)){
				return null;
			}
			// A binder living in this process returns the object itself, so calls skip parceling.
			// A remote binder gets a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if(((iin!=null)&&(iin instanceof ISupervisee))){
				return ((ISupervisee)iin);
			}
			return new ISupervisee.Stub.Proxy(obj);
		}

		@Override public IBinder asBinder()
		{
			return this;
		}

		/**
		 * Dispatches incoming transactions to the local implementation.
		 */
		@Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			// Only user call codes carry the interface token. System codes such as
			// INTERFACE_TRANSACTION are not checked.
			if(code>=IBinder.FIRST_CALL_TRANSACTION&&code<=IBinder.LAST_CALL_TRANSACTION){
				data.enforceInterface(DESCRIPTOR);
			}
			switch(code){
				case TRANSACTION_onSupervisionStarted: {
						this.onSupervisionStarted();
						reply.writeNoException();
						return true;
					}
				default: {
						return super.onTransact(code, data, reply, flags);
					}
				// Answers the system's descriptor query.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
			}
		}

		/**
		 * Remote-side proxy forwarding calls through the binder.
		 */
		public static class Proxy implements ISupervisee
		{
			private IBinder mRemote;

			public Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			@Override public IBinder asBinder()
			{
				return mRemote;
			}

			/**
			 * Returns the interface descriptor.
			 */
			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			@Override public void onSupervisionStarted() throws RemoteException
			{
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try{
					// The token must be written first, because the stub's enforceInterface reads
					// it before anything else.
					_data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_onSupervisionStarted, _data, _reply, 0);
					// Rethrows on this side an exception the remote implementation wrote into the
					// reply.
					_reply.readException();
				}finally{
					// The parcels are recycled even when transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	/**
	 * Called when supervision of the application has started.
	 */
	void onSupervisionStarted() throws RemoteException;

	/**
	 * Default implementation for ISupervisee. An application willing to use this interface may just derive this.
	 */
	class Default implements ISupervisee
	{
		@Override public void onSupervisionStarted()
		{
		}

		@Override public IBinder asBinder()
		{
			// The default has no binder, so it cannot be handed to another process.
			return null;
		}
	}
}
