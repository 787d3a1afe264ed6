package com.cyvotor.igo.javaclient.receiver;

/**
 * A broadcast receiver that registers and unregisters itself with the application.
 */
public interface IReceiver {
	void register();

	void unregister();
}
