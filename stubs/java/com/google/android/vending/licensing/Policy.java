/*
 * Stand-in for the Play licence library (com.google.android.vending.licensing), which no registry
 * serves: only the members that PrimoActivityGooglePlay calls. It always refuses the licence.
 */
package com.google.android.vending.licensing;

/** the answers a licence check can give */
public interface Policy {
	int LICENSED = 0x0100;
	int NOT_LICENSED = 0x0231;
	int RETRY = 0x0123;
}
