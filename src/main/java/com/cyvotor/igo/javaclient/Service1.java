/*
 * Defines a Binder interface with one call, function1(text, reply), and the marshalling for both
 * sides. asInterface returns the object itself when the binder is local and a Proxy otherwise. The
 * Proxy sends the interface token, the text and the length of reply, or -1 for null.
 * Stub.onTransact allocates an empty array of that length for the implementation to fill, then
 * writes back the boolean result and the array, which the Proxy copies into the caller's array.
 */
package com.cyvotor.igo.javaclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Service1 extends IInterface
{
	abstract class Stub extends Binder implements Service1
	{
		/**
		 * Written by the proxy and checked by enforceInterface, so both sides must use the same
		 * string.
		 */
		private static final String DESCRIPTOR = "com.cyvotor.igo.javaclient.Service1";
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		public static Service1 asInterface(IBinder obj)
		{
			if (obj==null) return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (null != iin && iin instanceof Service1) return (Service1)iin;
			return new Proxy(obj);
		}

		public IBinder asBinder()
		{
			return this;
		}

		/**
		 * Transaction code shared by Stub and Proxy; other codes fall through to Binder's default
		 * handling.
		 */
		static final int TRANSACTION_function1 = 1;

		@Override public boolean onTransact (int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code)
			{
				case TRANSACTION_function1:
				{
					data.enforceInterface(DESCRIPTOR);
					String _arg0;
					_arg0 = data.readString();
					String[] _arg1;
					int len1 = data.readInt();
					// Only the length travels from the caller; the array contents are not sent, so
					// the implementation starts with nulls.
					if(len1 < 0)
						_arg1 = null;
					else
						_arg1 = new String[len1];
					boolean _result = this.function1(_arg0, _arg1);
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					reply.writeStringArray(_arg1);
					return true;
				}
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements Service1
		{
			private IBinder mRemote;
			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			public IBinder asBinder()
			{
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			public boolean function1(String text, String[] reply) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(text);
					if(reply == null)
						_data.writeInt(-1);
					else
						_data.writeInt(reply.length);
					mRemote.transact(Stub.TRANSACTION_function1, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0;
					_reply.readStringArray(reply);
				}
				finally
				{
					// Both parcels go back to the pool even when transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}

	public boolean function1(String text, String[] reply) throws RemoteException;
}
