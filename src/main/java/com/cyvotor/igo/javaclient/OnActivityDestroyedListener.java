/*
 * Callback that receives an IgoActivity when it is destroyed.
 */
package com.cyvotor.igo.javaclient;

public interface OnActivityDestroyedListener {
	void onActivityDestroyed(IgoActivity activity);
}
