package com.cyvotor.igo.primo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.os.ParcelUuid;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.MainActivity;
import com.cyvotor.igo.javaclient.connectivity.AOAChannelAndroid;
import com.cyvotor.igo.javaclient.connectivity.AOAChannelCreatorAndroid;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** J43: NavFusion channels over a USB accessory and Bluetooth */
@RunWith(RobolectricTestRunner.class)
public class NavFusionTest {
	@After
	public void tearDown() {
		EngineHost.tearDown();
	}

	@Test
	public void accessoriesAndPairedDevicesBecomeChannels() throws Exception {
		ActivityController<MainActivity> controller = EngineHost.startEngine();
		Application.anApplication.getSystemService(Context.USB_SERVICE);

		// the engine asks for USB connections; the expected maker's accessory is attached
		AOAChannelCreatorAndroid usbCreator = (AOAChannelCreatorAndroid) AOAChannelCreatorAndroid.getInstance(11, true, false, false);
		UsbManager usb = (UsbManager) Application.anApplication.getSystemService(Context.USB_SERVICE);
		UsbAccessory accessory = new UsbAccessory("NNG", "NavFusion", "head unit", "1.0", "", "42");
		shadowOf(usb).setAttachedUsbAccessory(accessory);
		// without the attach intent the app asks for the user's permission; the system's answer,
		// sent through the app's own intent, connects the accessory
		controller.pause().resume();
		Intent permission = new Intent("com.cyvotor.igo.javaclient.connectivity.USBPERMISSION").setPackage(Application.anApplication.getPackageName());
		PendingIntent.getBroadcast(Application.anApplication, 0, permission, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE)
				.send(Application.anApplication, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		EngineHost.waitForEngineCall("createMuxNative 11 usb");
		ShadowLog.clear();
		// the system hands the attach intent to the activity that the manifest names for it
		Intent attach = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
		List<ResolveInfo> handlers = Application.anApplication.getPackageManager().queryIntentActivities(attach, 0);
		assertEquals(MainActivity.class.getName(), handlers.get(0).activityInfo.name);
		controller.pause().newIntent(attach).resume();
		EngineHost.waitForEngineCall("createMuxNative 11 usb");
		// a later resume with the same attach intent connects no second time
		controller.pause().resume();
		Thread.sleep(500);
		assertEquals(1, EngineHost.engineLog().stream().filter(line -> line.startsWith("createMuxNative 11 usb")).count());
		usbCreator.deinit();

		// a channel on the accessory tells the engine when the accessory is detached; the accessory
		// sends two full chunks, and the second one stays unread, so its stream does not end
		File stream = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(), "usb-accessory-file");
		Files.write(stream.toPath(), new byte[2 * 16384]);
		AOAChannelAndroid usbChannel = AOAChannelAndroid.getInstance(12, usb.openAccessory(accessory), null);
		EngineHost.waitFor("first chunk", () -> usbChannel.read(16384) != null);
		EngineHost.idle();
		assertFalse(EngineHost.engineLog().contains("AOA onClosed 12"));
		Application.anApplication.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
		EngineHost.waitForEngineCall("AOA onClosed 12");
		usbChannel.close();

		// a stream that fails tells the engine that the channel is closed, on reading and on writing
		ParcelFileDescriptor gone = usb.openAccessory(accessory);
		gone.close();
		AOAChannelAndroid broken = AOAChannelAndroid.getInstance(15, gone, null);
		EngineHost.waitForEngineCall("AOA onClosed 15");
		ShadowLog.clear();
		assertEquals(1, broken.write(new byte[] { 7 }, 1));
		EngineHost.waitForEngineCall("AOA onClosed 15");
		broken.close();

		// a paired device offering the NavFusion service
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(car).setUuids(new ParcelUuid[] { ParcelUuid.fromString("e8acc88c-5242-11e3-9542-00215a59290a") });
		shadowOf(adapter).setBondedDevices(Collections.singleton(car));
		AOAChannelCreatorAndroid btCreator = (AOAChannelCreatorAndroid) AOAChannelCreatorAndroid.getInstance(13, false, true, false);
		EngineHost.waitForEngineCall("createMuxNative 13 bluetooth");
		// a service query that failed sends no UUID list
		Application.anApplication.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
		EngineHost.idle();
		btCreator.deinit();

		// a channel moves bytes both ways, and the end of the stream closes it
		BluetoothSocket socket = car.createRfcommSocketToServiceRecord(UUID.fromString("e8acc88c-5242-11e3-9542-00215a59290a"));
		AOAChannelAndroid channel = AOAChannelAndroid.getInstance(14, null, socket);
		assertNull(channel.read(100));
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 1, 2, 3 });
		shadowOf(socket).getInputStreamFeeder().flush();
		EngineHost.waitForEngineCall("AOA onCanRead 14");
		assertArrayEquals(new byte[] { 1, 2, 3 }, channel.read(100));
		assertEquals(2, channel.write(new byte[] { 9, 8 }, 2));
		byte[] sent = new byte[2];
		shadowOf(socket).getOutputStreamSink().read(sent);
		assertArrayEquals(new byte[] { 9, 8 }, sent);
		// a read smaller than the chunk leaves the rest for the next read
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 4, 5, 6 });
		shadowOf(socket).getInputStreamFeeder().flush();
		final byte[][] part = new byte[1][];
		EngineHost.waitFor("chunk", () -> (part[0] = channel.read(2)) != null);
		assertArrayEquals(new byte[] { 4, 5 }, part[0]);
		assertArrayEquals(new byte[] { 6 }, channel.read(100));
		ShadowLog.clear();
		shadowOf(socket).getInputStreamFeeder().close();
		EngineHost.waitForEngineCall("AOA onClosed 14");
		channel.close();
	}
}
