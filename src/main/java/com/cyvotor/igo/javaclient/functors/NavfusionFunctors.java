package com.cyvotor.igo.javaclient.functors;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

public class NavfusionFunctors implements IFunctorCollection {
	private static final String logname = "NavfusionFunctors";
	private WifiManager.MulticastLock mMulticastLock;

	/**
	 * Returns Bluetooth friendly name of this device.
	 * 
	 * @return BT friendly name or empty.
	 */
	@SuppressWarnings("unused")
	public String GetFriendlyName() {
		// Stays empty when there is no adapter or getName() throws.
		String name = "";
		try {
			BluetoothAdapter localBluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();

			if (localBluetoothAdapter == null) {
				Application
						.D2(NavfusionFunctors.logname, "Bluetooth not supported");
			} else {
				name = localBluetoothAdapter.getName();
			}
		} catch (Exception e) {
			Application.D1(NavfusionFunctors.logname,
					"GetFriendlyName exception", e);
		}
		return name;
	}

	/**
	 * Returns the network interface addresses in a packed string.
	 * <p>
	 * Every non-loopback address with a broadcast address is written as
	 * <localip>,<broadcastip>, and every interface is followed by an extra
	 * comma.
	 * <p>
	 * Example string with a single interface: "10.0.0.1,10.0.0.255,,"
	 * 
	 * @return String with addresses packed in the above format.
	 */
	@SuppressWarnings("unused")
	public String GetInterfaceAddresses() {
		String result = "";
		try {
			// On SocketException the whole result is dropped and an empty string is returned.
			result = GetAllNetworkInterfaceAddresses();
		} catch (SocketException e) {
			Application.D1(NavfusionFunctors.logname,
					"SocketException while collecting NetworkInterfaces:", e);
		}
		return result;
	}

	/**
	 * Activates/Deactivates MulticastLock for receiving multicast packets.
	 * 
	 * @param lockState
	 *            - Activates if true, deactivates if false.
	 */
	@SuppressWarnings("unused")
	public void SetMulticastLock(boolean lockState) {
		try {
			if (lockState) {
				// A lock already held is kept, so that one release() frees it.
				if (mMulticastLock == null) {
					WifiManager wifi = (WifiManager) Application.anApplication
							.getSystemService(Context.WIFI_SERVICE);
					mMulticastLock = wifi
							.createMulticastLock("com.cyvotor.igo.javaclient.MulticastLock");
					// Reference-counted, so each acquire() needs its own release().
					mMulticastLock.setReferenceCounted(true);
					mMulticastLock.acquire();
				}
				Application.D3(NavfusionFunctors.logname,
						"MulticastLock acquired");
			} else {
				// Releasing with no lock held does nothing beyond the log line.
				if (mMulticastLock != null) {
					mMulticastLock.release();
					mMulticastLock = null;
				}
				Application.D3(NavfusionFunctors.logname,
						"MulticastLock released");
			}
		} catch (Exception e) {
			// Failures are only logged; the caller gets no indication.
			Application.D1(NavfusionFunctors.logname,
					"Exception while changing wifi lock state:" + lockState, e);
		}
	}

	String GetAllNetworkInterfaceAddresses() throws SocketException {
		String result = "";
		for (NetworkInterface intf : Collections.list(NetworkInterface
				.getNetworkInterfaces())) {
			result += GetNetworkInterfaceAddresses(intf) + ",";
		}
		return result;
	}

	String GetNetworkInterfaceAddresses(NetworkInterface intf)
			throws SocketException {
		List<InterfaceAddress> addrs = intf.getInterfaceAddresses();
		String result = "";
		for (InterfaceAddress addr : addrs) {
			// IPv6 addresses have no broadcast address, so in practice only IPv4 entries are
			// written.
			if (!addr.getAddress().isLoopbackAddress()
					&& (addr.getBroadcast() != null)) {
				result += addr.getAddress().getHostAddress() + ","
						+ addr.getBroadcast().getHostAddress() + ",";
			}
		}
		return result;
	}

	@Override
	public void registerFunctors() {
		AndroidGo androidGo = AndroidGo.getInstance();
		androidGo.registerFunctor("android.navfusion.get_interface_addresses",
				this, "GetInterfaceAddresses");
		androidGo.registerFunctor("android.navfusion.get_friendly_name", this,
				"GetFriendlyName");
		androidGo.registerFunctor("android.navfusion.set_multicast_lock", this,
				"SetMulticastLock");
	}
}
