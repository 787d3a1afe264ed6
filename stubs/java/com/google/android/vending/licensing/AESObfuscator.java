/*
 * Stand-in for the Play licence library (com.google.android.vending.licensing), which no registry
 * serves: only the members that PrimoActivityGooglePlay calls. It always refuses the licence.
 */
package com.google.android.vending.licensing;

/** what a cached licence answer would be obscured with; this stand-in caches nothing */
public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
