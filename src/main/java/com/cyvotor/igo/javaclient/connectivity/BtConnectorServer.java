package com.cyvotor.igo.javaclient.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.Application;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * This thread is responsible for listening for incoming remote connections via
 * bluetooth. When a connection is established we assume that bluetooth
 * connection was initiated for data communication and not for file transfer.
 * <p>
 * On successful connection it creates a navfusion bluetooth mux for it.
 */
public class BtConnectorServer extends Thread {

	/**
	 * Registers for adapter and bond changes only when an adapter exists, so that stopReceivers()
	 * must apply the same check before unregistering.
	 */
	public BtConnectorServer(AOAChannelCreatorAndroid channelCreator,
			Context cntx) {
		mChannelCreator = channelCreator;
		mContext = cntx;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			mContext.registerReceiver(mBroadcastReceiver, intentFilter);
		}
	}

	@Override
	public void run() {
		setName("BtConnectorServer");
		// Each pass waits for an enabled adapter with a paired device, opens a fresh server
		// socket, accepts one connection and hands it to the channel creator.
		while (true) {
			if (!prepareBluetoothConnection())
				return;
			Application.D3(TAG, "Bluetooth is Ok");
			mServerSocket = null;
			mSocket = null;
			try {
				mServerSocket = mBluetoothAdapter
						.listenUsingRfcommWithServiceRecord(
								BLUETOOTH_SERVICE_NAME, MY_UUID);
			} catch (IOException e) {
				Application.D1(TAG, "listenUsingRfcommWithServiceRecord() failed, Could not create server socket!", e);
				try {
					// A failed server socket is retried every 20 s; an interrupt during this sleep
					// ends the thread.
					Thread.sleep(SERVICE_RECHECK_INTERVAL);
				} catch (InterruptedException e1) {
					return;
				}
				continue;
			}

			try {
				Application.D3(TAG, "---> Bluetooth is waiting for connection.");
				mSocket = mServerSocket.accept();
				Application.D3(TAG, "Bluetooth connection attempt received!");
				mChannelCreator.createBluetoothMux(mSocket);
				// Cleared once the socket is handed to the mux, so cancel() no longer closes it.
				mSocket = null;
			} catch (IOException e) {
				Application.D1(TAG, "accept() failed", e);
			}
			// The next pass listens on a server socket of its own.
			try {
				mServerSocket.close();
			} catch (IOException e) {
				Application.D1(TAG, "close() of server socket failed", e);
			}
			// When cancel() closes the server socket, accept() fails and lands here; the interrupt
			// that cancel() set first stops the loop instead of starting another pass.
			if (isInterrupted()) {
				break;
			}
		}
	}

	/**
	 * Receiver for Bluetooth status changes.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both actions only wake the waiting thread, which then rechecks the adapter and the
			// paired devices itself.
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				continueBluetoothStateCheck();
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				continueBluetoothStateCheck();
			}
		}
	};

	/**
	 * Waits until bluetooth is enabled and there is at least one paired
	 * device.
	 *
	 * @return true when bluetooth is ready, false if bluetooth is not
	 *         available.
	 */
	private boolean prepareBluetoothConnection() {
		final String failedToCheck = "Bluetooth is not available!";
		if (mBluetoothAdapter != null) {
			while (true) {
				// cancel() interrupts the thread, and the wait below keeps that flag
				if (isInterrupted())
					return false;
				if (!mBluetoothAdapter.isEnabled()) {
					waitForBluetoothStateChange();
					continue;
				}

				Set<BluetoothDevice> pairedDevices = null;
				try {
					pairedDevices = mBluetoothAdapter.getBondedDevices();
				} catch (Exception e){
					Application.D1(TAG, "No paired devices can be found!", e);
					pairedDevices = new HashSet<BluetoothDevice>();
				}
				if (pairedDevices.size() == 0) {
					waitForBluetoothStateChange();
					continue;
				}
				return true;
			}
		} else {
			Application.D1(TAG, failedToCheck, null);
			return false;
		}
	}

	public void waitForBluetoothStateChange() {
		try {
			// MY_UUID is the monitor shared with continueBluetoothStateCheck(); an interrupt here
			// is logged and kept, so the caller loop ends.
			synchronized (MY_UUID) {
				MY_UUID.wait();
			}
		} catch (InterruptedException e) {
			Application.D1(TAG, "Syncronization error while waiting for BT device", e);
			Thread.currentThread().interrupt();
		}
	}

	public void continueBluetoothStateCheck() {
		synchronized (MY_UUID) {
			MY_UUID.notify();
		}
	}

	public void cancel() {
		// Interrupt before closing the sockets, so the resulting accept() failure ends run().
		interrupt();
		try {
			if (mSocket != null)
				mSocket.close();
			if (mServerSocket != null)
				mServerSocket.close();
			stopReceivers();
		} catch (IOException e) {
			Application.D1(TAG, "close() of connect socket failed", e);
		}
	}

	protected void stopReceivers() {
		// the receiver is only registered when a bluetooth adapter exists
		if (mBluetoothAdapter != null)
			mContext.unregisterReceiver(mBroadcastReceiver);
	}

	private static final String TAG = "BtConnector";
	private Context mContext = null;
	private final AOAChannelCreatorAndroid mChannelCreator;
	private static final UUID MY_UUID = UUID
			.fromString("e8acc88c-5242-11e3-9542-00215a59290a");
	private final String BLUETOOTH_SERVICE_NAME = "NavFusion Service";
	private BluetoothServerSocket mServerSocket = null;
	private BluetoothSocket mSocket = null;
	private BluetoothDevice mDevice = null;
	private final BluetoothAdapter mBluetoothAdapter;
	private final int SERVICE_RECHECK_INTERVAL = 20000;
}
