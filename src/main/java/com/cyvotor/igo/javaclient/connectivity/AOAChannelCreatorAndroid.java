package com.cyvotor.igo.javaclient.connectivity;

import android.app.PendingIntent;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.cyvotor.igo.javaclient.Application;

import java.util.concurrent.Semaphore;

/**
 * Creates native mux connections for Android OS, either over a USB accessory
 * (Android Open Accessory) or over Bluetooth client/server connections.
 */
public class AOAChannelCreatorAndroid {
	
	private static final String logname = "AOAChannelCreatorAndroid";
	private static UsbManager mUsbManager = null;
	private static Context mContext = null;
	private int mHandle = 0;
	
	private UsbAccessory mAccessory = null;
	private PendingIntent mPermissionIntent = null;
	private Intent mAttachIntent = null;
	private boolean mAvailable = false;
	/**
	 * Starts with one permit, so the listener runs startConnection() once at start, which does
	 * nothing while mAccessory is null, and then blocks until onResume() or the permission
	 * receiver releases it.
	 */
	private final Semaphore mSemaphore = new Semaphore(1,true);
	private boolean mChanceForUsbPermission = true;
	private boolean mKillThreads = false;
	private Thread mListenerThread = null;

	private BtConnectorClient mBtConnectionThread = null;
	private BtConnectorServer mBtConnectionServerThread = null;
	
	/**
	 * USB permission string.
	 */
	private final String USBPERMISSION = "com.cyvotor.igo.javaclient.connectivity.USBPERMISSION";
	/**
	 * manufacturer info
	 */
	private final String MANUFACTURER = "NNG";
	
	private final int AOA_MAX_CHUNK_SIZE = 16384;


	/**
	 * Private constructor, use getInstance()
	 */
	private AOAChannelCreatorAndroid(int connectionHandle, boolean enableAOA, boolean enableBtClient, boolean enableBtServer) {
		mHandle = connectionHandle;
		if (enableAOA)
		{
			//Setting the Listener Thread for Usb Connection
			mListenerThread = new Thread() {
				@Override
				public void run() {

					while(!mKillThreads)
					{
						listen();
					}
				}
			};
			mListenerThread.start();
		}		
	
		
		// The Bluetooth threads take the static context as it is now, so setContext() must be
		// called before getInstance().
		if (enableBtClient)
		{
			logDebug("NavFusion BT: Client Side connection started");
			//Setting the Connector for Bluetooth client side connection
			mBtConnectionThread = new BtConnectorClient(this,mContext);
			mBtConnectionThread.start();
		}
		
		if (enableBtServer)
		{
			logDebug("NavFusion BT: Server Side connection started");
			//Setting the Connector for Bluetooth server side connection
			mBtConnectionServerThread = new BtConnectorServer(this,mContext);
			mBtConnectionServerThread.start();
		}


		IntentFilter filter = new IntentFilter();
		filter.addAction(USBPERMISSION);
		// Not exported: only the app's own permission intent reaches the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			mContext.registerReceiver(mUsbReceiver, filter);
		}

		// The permission receiver stays registered until deinit().
		Application.setAOAChannelCreator(this);
	}

	public static Object getInstance(int connectionHandle, boolean enableAOA, boolean enableBtClient, boolean enableBtServer)
	{
		return new AOAChannelCreatorAndroid(connectionHandle, enableAOA, enableBtClient, enableBtServer);
	}
	
	/**
	 * Listen method which starts the connection if a accessory is available
	 */
	private void listen(){
		// wait until an accessory is available
		try {
			mSemaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// deinit() sets the flag before releasing the permit, so a woken listener exits instead of
		// connecting.
		if (!mKillThreads)
		{
			startConnection();
		}
	}
	
	/**
	 * Checks accessory array for a matching accessory and requests permission for it
	 * @param accessories List of accessories
	 * @return true if permission was requested
	 */
	private boolean checkAccessories(UsbAccessory[] accessories)
	{
		// Permission is requested only for the first accessory whose manufacturer equals
		// MANUFACTURER; the answer arrives later in mUsbReceiver.
		boolean result = false;
		//check every accessory which is available
		for(UsbAccessory accessory : accessories)
		{
			logDebug("accessory: " + accessory.getManufacturer());
			// if connected accessory matches
			if(accessory.getManufacturer().equals(MANUFACTURER))
			{
				// The answer goes to this app alone; the system adds its extras, so the intent is
				// mutable.
				Intent permission = new Intent(USBPERMISSION).setPackage(mContext.getPackageName());
				mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, permission,
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
				//ask for permissions if needed from user
				synchronized (mUsbReceiver)
				{
					// Holds the same monitor as the receiver's synchronized(this), since this
					// there is the receiver object, so the request and the handling of an answer
					// do not run at the same time.
					mUsbManager.requestPermission (accessory, mPermissionIntent);
				}

				logDebug("permission requested");

				result = true;
				break;
			}
		}
		return result;
	}
	
	
	/**
	 * in private function to start the connection
	 */
	private void startConnection()
	{
		if (mAccessory != null)
		{			
			ParcelFileDescriptor connFd = null;
			try
			{
				connFd = mUsbManager.openAccessory(mAccessory);
			}
			catch(Exception e)
			{
				// After other exceptions connFd stays null and no mux is created.
				if(e instanceof IllegalArgumentException || e instanceof NullPointerException)
				{
					logError("Error during open Accessory!");
					e.printStackTrace();
					return;
				}
				logError("Error during open Accessory: " + e);
			}
			
			if (connFd != null)
			{
				createMuxNative (mHandle, connFd, null);
			}
		}
	}

	/**
	 * Has to called by main activity during its resume process
	 */
	public void onResume (Intent intent) {
		logDebug("onResume");

		UsbAccessory[] accessories = mUsbManager.getAccessoryList ();

		if (accessories == null || accessories.length == 0)
		{
			logDebug("no accessory exists");
		}
		else
		{
			if (intent != null && intent.getAction() != null &&
					intent.getAction().equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)) {
			
				logDebug("action: usb attached");
				 
				// For an attach intent the accessory is taken from the intent and the listener
				// woken without a permission request, once for each intent: later resumes bring
				// the same launch intent again.
				if (intent != mAttachIntent) {
					mAttachIntent = intent;
					mAccessory = (UsbAccessory) intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
					
					mSemaphore.release();
				}
			} else if (mChanceForUsbPermission){		
				 // After a denial no further request is made while this instance lives.
				 checkAccessories(accessories);
			}
		}
	}
	
	/**
	 * Clean up method to stop the listener and Bluetooth threads
	 */
	public void deinit()
	{
		mContext.unregisterReceiver(mUsbReceiver);
		mHandle = 0;
		// Handle and flag are set before the permit release so the woken listener ends; the join
		// then waits for it. The Bluetooth threads are cancelled but not joined.
		mKillThreads = true;
		//Release semaphore barrier
		mSemaphore.release();
		if (mListenerThread != null)
		{
			try
			{
				mListenerThread.join();
			} catch (InterruptedException e) {
				logDebug("Exception during wait for Listener thread.");
				e.printStackTrace();
			}
		}

		if (mBtConnectionServerThread != null)
		{
			mBtConnectionServerThread.cancel();
			mBtConnectionServerThread = null;
		}
		if (mBtConnectionThread != null)
		{
			mBtConnectionThread.cancel();
			mBtConnectionThread = null;
		}
		Application.setAOAChannelCreator(null);
	}
	
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			UsbAccessory[] accessories = mUsbManager.getAccessoryList();
			if (USBPERMISSION.equals(action)) {
				
				// answer for permission-dialog
				synchronized (this) {
					logDebug("Permission answered");
					
					if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)){
						for(UsbAccessory accessory : accessories)
						{
							// check if accessory matches
							if(accessory.getManufacturer().equals(MANUFACTURER)){
								mAvailable = true;
								mAccessory = accessory;
								//start communication
								mSemaphore.release();
								logDebug("added accessory");
								break;
							}
						}
					}
					else{
						// permission denied, no further permission-request is possible...
						mChanceForUsbPermission = false;
					}
				}
			}
		} 
	};

	
	/**
	 * Creates a mux on the Bluetooth connection
	 * @param socket connected Bluetooth socket
	 */
	public void createBluetoothMux(BluetoothSocket socket)
	{
		// The mux takes over the socket; BtConnectorClient drops its reference after this call.
		createMuxNative(mHandle, null, socket);
	}
	
	public static void setContext (Context context) {
		mContext = context;
		//take over usb manager instance from context
		mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
	}
	
	
	/*------------------------------JNI part----------------------------------------------------*/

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


	//native interface ---------------------------------------------------------	
	public native void createMuxNative(int connectionHandle, ParcelFileDescriptor connFd, BluetoothSocket socket);
	
}
