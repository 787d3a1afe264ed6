package com.cyvotor.igo.javaclient;

/**
 * Thrown by DataInstaller when a data folder is missing or holds no usable file; the message
 * names the folder.
 */
public class ImproperContent extends Exception {
	private static final long serialVersionUID = 1L;

	public ImproperContent(String folder) {
		super(folder);
	}
}
