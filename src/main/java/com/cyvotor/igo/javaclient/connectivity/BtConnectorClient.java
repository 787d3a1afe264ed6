package com.cyvotor.igo.javaclient.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.cyvotor.igo.javaclient.Application;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BtConnectorClient extends Thread {
    private static final String TAG = "BtConnector";
    /**
     * The context this instance's receiver is registered with; cancel() unregisters it there.
     */
    private Context mContext = null;

    // Member fields
    private final BluetoothAdapter mBluetoothAdapter;
    private BluetoothSocket mSocket = null;
    private BluetoothDevice mDevice = null;
    private boolean mUuidReceived = false;

	private final AOAChannelCreatorAndroid mChannelCreator;

    /**
     * Also the monitor on which SelectTargetDevice() waits and the ACTION_UUID receiver notifies.
     */
    private final static UUID MY_UUID = UUID.fromString("e8acc88c-5242-11e3-9542-00215a59290a");

  //added for fetch service UUID 
    private final int SERVICE_QUERY_INTERVAL=20000; //in ms
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothDevice.ACTION_UUID.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Parcelable[] uuidExtra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
				String str = "----------------- List of services provided by the remote device:";
				str += device.getName();
				Application.D3(TAG, str);
				// a failed service query sends no UUID list
				for (int uuidCounter=0; uuidExtra != null && uuidCounter<uuidExtra.length; uuidCounter++){
					Application.D3(TAG, "Service: "+uuidExtra[uuidCounter].toString());
				}
				Application.D3(TAG, "----------------- List over.");
				//Notify calling task that items are ready to be processed!!!
				synchronized (MY_UUID)
				{
					// Wakes the thread waiting after fetchUuidsWithSdp(); an ACTION_UUID for any
					// device triggers it. The flag keeps an answer that comes before the wait.
					mUuidReceived = true;
					MY_UUID.notifyAll();
				}
			}
		}
	};

    public BtConnectorClient(AOAChannelCreatorAndroid channelCreator, Context context) {
    	mChannelCreator = channelCreator;
        mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Register for broadcasts about UUID discovery found
    	IntentFilter filter = new IntentFilter(BluetoothDevice.  ACTION_UUID );
    	mContext.registerReceiver(mBroadcastReceiver, filter);
    }
  
    /**
     * Creation of the socket for connection
     */
    private void InitConnection() {
        // Get a BluetoothSocket for a connection with the
        // given BluetoothDevice

        SelectTargetDevice();
        
        if (mDevice == null)
        {
        	Application.D1(TAG, "Did not found matching service on any of the devices! Connection failed!", null);
        	return;
        }
        try {
            mSocket = mDevice.createRfcommSocketToServiceRecord(MY_UUID);
        } catch (IOException e) {
            //Exceptions happens for example in the case when the local copy of the remote BT services
            //are not updated to the latest status
            Application.D1(TAG, "Socket create() failed", e);
            // no socket to connect: run() ends as with no device
            mDevice = null;
        }
    }
    
    private void SelectTargetDevice()
    {
    	Set<BluetoothDevice> pairedDevices = null;
    	try
    	{
    		// Any failure here is treated as having no paired devices.
    		pairedDevices = mBluetoothAdapter.getBondedDevices();
    	}
    	catch (Exception ex)
    	{
        	Application.D1(TAG, ex.getMessage(), ex);
    		pairedDevices = new HashSet<BluetoothDevice>();
    	}
    	
    	BluetoothDevice device = null;
    	
    	// The first pass checks only the cached service lists; every later pass queries each
    	// device over SDP, waiting 20 s before each query except the very first. With three paired
    	// devices the second pass queries at 0, 20 and 40 s, and later passes keep the 20 s
    	// spacing.
    	boolean skipServiceQuery = true;
    	boolean doFirstInterval = true;
    	
    	ParcelUuid uuidToCheck = new ParcelUuid(MY_UUID);
    	//Loop over all paired devices and try to find one that serves our service ID 
    	if (pairedDevices.size() != 0)
    	{
	    	// Ends when a device offers MY_UUID, or when cancel() interrupts the sleep or the wait.
	    	while(true)
	    	{
	    		for(BluetoothDevice pairedDevice : pairedDevices)
		    	{
	    			Application.D3(TAG, "Checking device: " + pairedDevice.getName() + " (" + pairedDevice.getAddress() + ")");
	    			device = mBluetoothAdapter.getRemoteDevice(pairedDevice.getAddress());
		    		
		    		if (!skipServiceQuery)
		    		{
		    			if (doFirstInterval)
		    			{
		    				doFirstInterval = false;
		    			}
		    			else
		    			{
			    			try
							{
								Thread.sleep(SERVICE_QUERY_INTERVAL);
							} catch (InterruptedException e1) {
								// cancel() ends the search
								e1.printStackTrace();
								return;
							}
		    			}
		    			
						// Start the service discovery with SDP command
		    			try {
		    				synchronized (MY_UUID) {
		    					mUuidReceived = false;
		    					device.fetchUuidsWithSdp();
		    					Application.D3(TAG, "Service Query initiated!");
		    					while (!mUuidReceived)
		    						MY_UUID.wait();
							}
						} catch (InterruptedException e) {
							// cancel() ends the search
							e.printStackTrace();
							return;
						}
		    			Application.D3(TAG, "Service Query finised. Continue execution!");
		    		}

		    		ParcelUuid[] services = device.getUuids();
		    		if (services != null)
		    		{
		    			for (int cntr=0; cntr<services.length; cntr++) {
		    				Application.D3(TAG, "Found Service: "+services[cntr]);
		    				if (services[cntr].equals(uuidToCheck))
                            {
		    					Application.D3(TAG, "Matching device and service found!");
		    					//OK we found a match
		    					mDevice = device;
		    							    					
		    					return; //on success -> break brute force loops
		    				}
		    			}
		    			Application.D3(TAG, "No service is found that matches our expected service ID: "+MY_UUID);
		    		}
		    	}
	    		// after the first pass, query the services of the devices again
	    		skipServiceQuery = false;
	    	}
    	}
    	else {
    		Application.D1(TAG, "no paired device is found!", null);
    	}
    }

    @Override
    public void run() {
        Application.D3(TAG, "BEGIN BtConnector");
        setName("BtConnector");

        // Make a connection to the BluetoothSocket
        while (true)
        {
	        // Each pass searches again, so after a connection was handed over another one is made
	        // unless the thread was interrupted.
	        mDevice = null;
	        InitConnection();
	        
	        if (mDevice == null)
	        {
		        Application.D1(TAG, "Could not initiate connection with any of the paired devices.", null);
	        	return;
	        }        
	        Application.D3(TAG, "---> connecting to: " + mDevice);
	        
	        // Always cancel discovery because it will slow down a connection
	        mBluetoothAdapter.cancelDiscovery();
	        try {
	            // This is a blocking call and will only return on a
	            // successful connection or an exception
	            mSocket.connect();
	            Application.D3(TAG, "Successfully CONNECTED to: " + mDevice);
			
            	//call native side mechanism with bluetooth connection
            	mChannelCreator.createBluetoothMux(mSocket);
                // The socket now belongs to the mux; clearing it keeps cancel() from closing it.
                mSocket = null;
	        } catch (IOException e) {
	            Application.D1(TAG, "Connecting socket failed. This can happen for example is the local copy of the remote services still contains an element that is not available any more", e);
	            // Close the socket
	            try {
					mSocket.close();
				} catch (IOException e2) {
			         Application.D1(TAG, "unable to close() socket during connection failure", e2);
				}
	    	    // A failed connect ends the thread without retry.
	    	    return;
	        }
	
	        if(isInterrupted())
	        {
	        	break;
	        }
        }
    }

    public void cancel() {
        interrupt();
        if (mBluetoothAdapter != null)
        	mBluetoothAdapter.cancelDiscovery();
        if (mBroadcastReceiver != null && mContext != null)
        {
        	try {
        		mContext.unregisterReceiver(mBroadcastReceiver);
        	} catch (IllegalArgumentException e) {
        		// already unregistered by an earlier cancel()
        	}
        }
        try {
        	// Closing a socket still in connect() aborts that call.
        	if (mSocket != null)
        		mSocket.close();
        } catch (IOException e) {
            Application.D1(TAG, "close() of connect socket failed", e);
        }
    }

}
