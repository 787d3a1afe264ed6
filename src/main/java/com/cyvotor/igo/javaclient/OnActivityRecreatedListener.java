/*
 * Callback that receives an IgoActivity when it has been recreated.
 */
package com.cyvotor.igo.javaclient;

public interface OnActivityRecreatedListener {
	void onActivityRecreated(IgoActivity activity);
}
