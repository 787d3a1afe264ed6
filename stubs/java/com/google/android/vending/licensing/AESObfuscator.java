/*
 * Stand-in for the Play licence library (com.google.android.vending.licensing), which no registry
 * serves: only the members that PrimoActivityGooglePlay calls. It always refuses the licence.
 */
package com.google.android.vending.licensing;

/** keeps what a cached licence answer would be obscured with; this stand-in caches nothing */
public class AESObfuscator {
	private final byte[] mSalt;
	private final String mPackageName;
	private final String mDeviceId;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
		mSalt = salt;
		mPackageName = applicationId;
		mDeviceId = deviceId;
	}
}
