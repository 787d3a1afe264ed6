/*
 * Stand-in for the Play licence library (com.google.android.vending.licensing), which no registry
 * serves: only the members that PrimoActivityGooglePlay calls. It always refuses the licence.
 */
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Checks the licence. There is no licence server here, so every check is refused; the answer
 * comes from a thread of its own, as a service reply would.
 */
public class LicenseChecker {
	private final ServerManagedPolicy mPolicy;

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
		mPolicy = (ServerManagedPolicy) policy;
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				if (mPolicy.allowAccess())
					callback.allow(Policy.LICENSED);
				else
					callback.dontAllow(Policy.NOT_LICENSED);
			}
		}, "LicenseChecker").start();
	}
}
