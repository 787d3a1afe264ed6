package com.cyvotor.igo.javaclient.connectivity;

import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.cyvotor.igo.javaclient.Application;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * 
 * Android Open Accessory (USB) or Bluetooth based communication channel implementation for Android OS.
 *
 */
public class AOAChannelAndroid  {
	private static final String logname = "AOAChannelAndroid";
	
	//android specific
	private static UsbManager mUsbManager = null;
	/**
	 * Shared by all channels; setContext() must run before a channel with a USB descriptor is
	 * constructed, as the constructor registers the detach receiver through it.
	 */
	private static Context mContext = null;
	
	/**
	 * Native object handle, passed back unchanged in every native callback.
	 */
	int mHandle = 0;
	
	private ParcelFileDescriptor mFileDesc = null;
	private BluetoothSocket mBtSocket = null;
	//native connection stuff
	private boolean mKillThreads = false;
	private InputStream mInputStream = null;
	
	private byte[] mReadingBuffer = null;
	/**
	 * Starts with one permit so the reading thread performs its first read immediately; afterwards
	 * a permit comes back only when read() takes the buffered chunk or a read yields nothing.
	 */
	private final Semaphore mReadingSyncSemaphore = new Semaphore(1, true);
	private Object mReadingSyncObject = new Object();
	
	private ReadingThread mReadingThread = null;
	private boolean mOnCanReadNeeded = false;
	
	private OutputStream mOutputStream = null;
	
	private final static int AOA_MAX_CHUNK_SIZE = 16384;
	private byte[] mWritingBuffer = new byte[AOA_MAX_CHUNK_SIZE];
	private int mWritingBufferLength = 0;
	/**
	 * Starts with no permits so the writing thread sleeps until write() hands over a chunk.
	 */
	private final Semaphore mWritingSyncSemaphore = new Semaphore(0, true);
	private Object mWritingSyncObject = new Object();
	
	private WritingThread mWritingThread = null;
	private boolean mOnCanWriteNeeded = false;
	
	/**
	 * public entry point to get instance from this class.
	 * @param connectionHandle handle of the native object
	 * @param connFd usb endpoint file descriptor
	 * @param btSocket bluetooth socket
	 * @return new instance of channel
	 */
	public static AOAChannelAndroid getInstance(int connectionHandle, Object connFd, Object btSocket)
	{
		// Either argument may be null; a non-null argument of another type throws
		// ClassCastException.
		return new AOAChannelAndroid(connectionHandle, (ParcelFileDescriptor) connFd, (BluetoothSocket)btSocket);
	}
	
	/**
	 * Constructor
	 * @param connectionHandle handle of the native object
	 * @param connFd usb endpoint file descriptor
	 * @param btSocket bluetooth socket
	 */
	public AOAChannelAndroid(int connectionHandle, ParcelFileDescriptor connFd, BluetoothSocket btSocket) {
		mHandle = connectionHandle;
		mFileDesc = connFd;
		mBtSocket = btSocket;
		// The detach receiver is registered only for USB, and close() unregisters it under the
		// same condition.
		if (mFileDesc != null){
			mContext.registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
		}
		else if (mBtSocket == null)
		{
			logError("No USB nor BT channel info is available");
		}
		createFileStreams();
		mReadingThread = new ReadingThread();
		mReadingThread.start();
		
		mWritingThread = new WritingThread();
		mWritingThread.start();
		
	}
	
	/**
	 * creates file streams for communication
	 */
	private void createFileStreams() {
		if (mFileDesc != null) {
			// The accessory uses one descriptor for both directions.
			FileDescriptor fd = mFileDesc.getFileDescriptor();
			mInputStream = new FileInputStream(fd);
			mOutputStream = new FileOutputStream(fd);
		}
		else if (mBtSocket != null)
		{
			try
			{
				mInputStream = mBtSocket.getInputStream();
				mOutputStream = mBtSocket.getOutputStream();
				logDebug("Bt streams created successfully");
			} catch (IOException e)
			{
	            logError(
	    				"BT Temp sockets not created"
	                        + e.getLocalizedMessage());
	            // On a Bluetooth failure both streams are left null, so the worker threads keep
	            // calling this method until it succeeds or close() is called.
	            if (mInputStream != null) {
					try {
						mInputStream.close();
					} catch (IOException e1) {
					}
					mInputStream = null;
	            }
	            if (mOutputStream != null) {
					try {
						mOutputStream.close();
					} catch (IOException e1) {
					}
					mOutputStream = null;
	            }
			}
		}
		else
		{
			logError("Communication Streams couldn't be created.");
		}
	}
	
	
	/**
	 * Reading function to be used in the native part
	 * @param maxLength maximum length
	 * @return byte array read back
	 */
	public byte[] read(int maxLength)
	{
		byte[] buffer = null;
		synchronized(mReadingSyncObject)
		{
			// A null result means no data yet; the reading thread then calls onCanReadNative once
			// the next chunk arrives.
			if (mReadingBuffer != null)
			{
				int readSize = maxLength;
				if (mReadingBuffer.length < maxLength)
				{
					readSize = mReadingBuffer.length;
				}
				
				buffer = new byte[readSize]; 
				System.arraycopy(mReadingBuffer, 0, buffer, 0, readSize);
				mOnCanReadNeeded = false;
				if (readSize < mReadingBuffer.length)
				{
					// the rest of the chunk stays for the next read
					mReadingBuffer = Arrays.copyOfRange(mReadingBuffer, readSize, mReadingBuffer.length);
				}
				else
				{
					mReadingBuffer = null;
					// The reading thread fetches the next chunk only after this one was consumed,
					// so at most one chunk is buffered.
					mReadingSyncSemaphore.release();
				}
			}
			else
			{
				mOnCanReadNeeded = true;
			}
		}

		return buffer;
	}
	
	/**
	 * Reading side of the synchronization:
	 * waits for the semaphore, which is released by read() once the buffered data was taken
	 * or by this thread itself when a read attempt failed
	 */
	private class ReadingThread extends Thread{
		@Override
		public void run() {
			while (!mKillThreads) {
				try {
					mReadingSyncSemaphore.acquire();
				} catch (InterruptedException e) {
					logError("Reading synchronization semphore couldn't be acquired.");
					e.printStackTrace();
				}
				
				if (mKillThreads)
				{
					break;
				}

				byte[] buffer = new byte[AOA_MAX_CHUNK_SIZE];
				int bytesTransferred = 0;

				// Retries stream creation without pause until it succeeds or close() is called.
				while (mInputStream == null && !mKillThreads) {
					logError("Input file stream is missing");
					createFileStreams();
				}

				if (mKillThreads)
				{
					break;
				}
				try {
					bytesTransferred = mInputStream.read(buffer);
				} catch (IOException e) {
					// A stream that fails to read is gone, as at the end of the stream
					logError("Reading failed: " + e);
					bytesTransferred = -1;
				}
				catch (NullPointerException e)
				{
					logError("Null pointer exception during reading on AOA.");
					e.printStackTrace();
					bytesTransferred = 0;
				}
				if (mKillThreads)
				{
					break;
				}
				if (bytesTransferred == -1)
				{
					// end of stream: the other side has closed the channel
					logDebug("End of stream");
					onClosedNative(mHandle);
					break;
				}

				synchronized(mReadingSyncObject)
				{
					if (bytesTransferred != 0) {
						if (bytesTransferred == AOA_MAX_CHUNK_SIZE)
						{
							mReadingBuffer = buffer;
						}
						else
						{
							// Trims the array so its length equals the bytes read, e.g. 100 bytes
							// read gives a 100-byte array, returned whole by read() when maxLength
							// is at least 100.
							mReadingBuffer = new byte[bytesTransferred];
							System.arraycopy(buffer, 0, mReadingBuffer, 0, bytesTransferred);

						}
						
						if (mOnCanReadNeeded)
						{
							onCanReadNative(mHandle);
						}
					}
					else
					{
						// Nothing read or the read failed: the permit is returned to retry at
						// once, since read() releases it only when a buffer exists.
						mReadingBuffer = null;
						
						mReadingSyncSemaphore.release();
					}
				}								
			}	
			
			logDebug("Reading thread finished");
		}
		
	}

	/**
	 * Function to write byte array out to device
	 * @param buffer byte array to send
	 * @param bytesToWrite length to write
	 * @return number of bytes written
	 */
	public int write(byte[] buffer, int bytesToWrite)
	{
		
		// bytesToWrite must not exceed 16384 nor buffer.length, otherwise the copy throws
		// IndexOutOfBoundsException.
		if (buffer != null && bytesToWrite > 0)
		{
			int result = 0;
			synchronized(mWritingSyncObject)
			{
				if (mWritingBufferLength == 0)
				{
					System.arraycopy(buffer, 0, mWritingBuffer, 0, bytesToWrite);
					mWritingBufferLength = bytesToWrite;
					mOnCanWriteNeeded = false;
					mWritingSyncSemaphore.release();
					result = bytesToWrite;
				}
				else
				{
					// The previous chunk is not sent yet, so nothing is taken and 0 is returned;
					// the writing thread calls onCanWriteNative once that chunk went out.
					mOnCanWriteNeeded = true;
				}
			}
			return result;
		}
		
		return 0;
	}

	/**
	 * Writing side of the synchronization:
	 * waits until write() provides data and sends it out
	 */
	private class WritingThread extends Thread{
		@Override
		public void run() {
			while (!mKillThreads) {
				try {
					mWritingSyncSemaphore.acquire();
				} catch (InterruptedException e) {
					logError("Writing synchronization semphore couldn't be acquired.");
					e.printStackTrace();
				}
				
				if (mWritingBuffer == null)
				{
					continue;
				}
				
				if (mKillThreads)
				{
					break;
				}
				boolean success = false;
			
				while (mOutputStream == null && !mKillThreads) {
					logError("Output file stream is missing");
					createFileStreams();
				}

				if (mKillThreads)
				{
					break;
				}
				try {
					mOutputStream.write(mWritingBuffer, 0, mWritingBufferLength);
					success = true;  // Success!
				} catch (IOException e) {
					// A stream that fails to write is gone: the native side is told so
					logError("Writing failed: " + e);
					onClosedNative(mHandle);
					break;
				}
				catch (NullPointerException e)
				{
					logError("Null pointer exception during writing on AOA.");
					e.printStackTrace();
				}
				
				if (mKillThreads)
				{
					break;
				}

				// On success the length is cleared under the lock so write() accepts the next
				// chunk; after a NullPointerException it stays nonzero and the permit is returned to
				// resend the same chunk.
				if (success) {
					synchronized (mWritingSyncObject)
					{
						mWritingBufferLength = 0;
						if (mOnCanWriteNeeded)
						{
							onCanWriteNative(mHandle);
						}
					}
				}
				else
				{
					mWritingSyncSemaphore.release();
				}
			}
		}
	}

	/**
	 * close function for native part call
	 */
	public void close()
	{
		// the receiver is only registered for USB channels
		if (mFileDesc != null)
		{
			mContext.unregisterReceiver(mUsbReceiver);
		}
		
		// Set before releasing the permits so both woken threads see it and leave their loops; the
		// threads are not joined.
		mKillThreads = true;
		
		mReadingSyncSemaphore.release();
		mWritingSyncSemaphore.release();
		
		try {
            if (mInputStream != null) {
				mInputStream.close();
            }

            if (mOutputStream != null) {
				mOutputStream.close();
            }

			if (mFileDesc != null)
			{
				mFileDesc.close();
			}
			
			if (mBtSocket != null)
			{
				mBtSocket.close();
			}
        } catch (IOException e) {
        	logError("Error during close streams.");
			e.printStackTrace();
		}
        finally
        {
        	mInputStream = null;
        	mOutputStream = null;
        	mFileDesc = null;
        	mBtSocket = null;
        }
	}
	
	/**
	 * notifies the native part when the accessory is detached
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only notifies the native side; the streams stay open until close() is called.
			if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
				logDebug("Accessory detached");
				onClosedNative(mHandle);
			}
		}
	};
	
	
	/**
	 * resume method of native part
	 */
	public void resume()
	{
		resumeNative(mHandle);
	}

	//native interface--------------------------------------------------------------
	private native void onCanReadNative(int functionHandle);
	private native void onCanWriteNative(int functionHandle);
	
	private native int createNative(int functionHandle);
	private native void resumeNative(int functionHandle);
	private native void onClosedNative(int functionHandle);
	
	/**
	 * used to set context
	 * @param context Actor provided context
	 */
	public static void setContext(Context context)
	{
		mContext = context;
		//take over usb manager instance from context
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}
	
	
	//LOGGING-----------------------------------------------------------------
	private void logDebug(String logLine)
	{
		Application.D4(logname, logLine);
		logNative(logLine, 4);
	}

	private void logError(String errorlog)
	{
		Application.D2(logname, errorlog);
		logNative(errorlog, 2);
	}

	private native void logNative(String logLine, int logLevel);
	
}
