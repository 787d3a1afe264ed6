/*
 * Reads values from the iGo system configuration through NNG. The caller's default is encoded as a
 * tagged value, and the tagged reply is decoded. A single lazily created instance registers a
 * startup-phase callback that sets isReady. The typed getters throw until then, and they fall back
 * to the default when the reply has another type.
 */
package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect.ByteArrayRegion;
import com.cyvotor.program.ProgramPhases;
import com.cyvotor.program.ProgramPhases.Phase;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Access to the system configuration stored on the iGo side.
 * Values can be read only once the startup program phase is reached
 * 
 * Use ProgramPhases and wait for the startup phase!
 */
public class SysConfig {
	private static final String logname = "SysConfig";	// for Log
	volatile boolean isReady = false;

	public boolean getBool(String section, String key, boolean def) {
		checkSysconfigIsReady();
		// Boxing turns def into the tagged default that get sends along. A reply of another class,
		// or an IOException inside get, ends in def being returned.
		Object ret = get(section, key, def);

		if (!(ret instanceof Boolean)) {
			Application.D2(logname, String.format("getBool(%s, %s) return value isn't boolean. Returning default value", section, key));
			ret = def;
		}

		return (Boolean) ret;
	}

	public boolean getBool(String section, String key) {
		return getBool(section, key, false);
	}

	public String getString(String section, String key, String def) {
		checkSysconfigIsReady();
		Object ret = get(section, key, def);

		if (!(ret instanceof String)) {
			Application.D2(logname, String.format("getString(%s, %s) return value isn't string. Returning default value", section, key));
			ret = def;
		}

		return (String) ret;
	}

	public String getString(String section, String key) {
		return getString(section, key, "");
	}

	public int getInt(String section, String key, int def) {
		checkSysconfigIsReady();
		Object ret = get(section, key, def);

		if (!(ret instanceof Integer)) {
			Application.D2(logname, String.format("getInt(%s, %s) return value isn't int. Returning default value", section, key));
			ret = def;
		}

		return (Integer) ret;
	}

	public int getInt(String section, String key) {
		return getInt(section, key, 0);
	}
	
	/**
	 * Unlike the typed getters, this method doesn't check isReady. The default's tag and payload
	 * are sent as the request buffer, and an IOException while encoding or decoding returns obj
	 * unchanged.
	 */
	public Object get(String section, String key, Object obj) {
		Object res = null;
	
		ByteArrayOutputStreamDirect baos = new ByteArrayOutputStreamDirect();
		AndroidGoOutputStream output = new AndroidGoOutputStream(baos);

		try {
			output.writeSupportedObject(obj);
			output.flush();

			ByteArrayRegion ba = baos.getBuffer();
			
			byte[] retVal = NNG.getFromSysConfig(section, key, ba.buffer, ba.size);
			output.close();
			
			ByteArrayInputStream bais = new ByteArrayInputStream(retVal);
			AndroidGoInputStream input = new AndroidGoInputStream(bais);
			
			res = input.readSupportedObject().value;
			input.close();
		} catch (IOException e) {
			res = obj;
		}

		return res;
	}

	/**
	 * isReady is volatile, so the true written by the phase callback on another thread is seen
	 * here. The call throws before any NNG access when the startup phase hasn't been reached.
	 */
	private void checkSysconfigIsReady() {
		boolean b = false;
		synchronized(this) {
			b = isReady;
		}
		if (!b) {
			throw new RuntimeException("SyConfig isn't ready yet. Startup program phase isn't reached yet");
		}
	}

	private static SysConfig sSysConfig = null;

	/**
	 * The constructor is private, so the single instance comes from getInstance. Readiness starts
	 * false, and only the callback below sets it to true.
	 */
	private SysConfig() {
		// Mark ready, when startup phase reached
		ProgramPhases.getInstance().waitForPhase(Phase.STARTUP, false, new Runnable() {
			@Override
			public void run() {
				synchronized (this) {
					isReady = true;
				}
				Application.D3(logname, "Startup phase reached, config can be used");
			}
		});
	}

	/**
	 * Function to obtain the singleton class.
	 */
	public static SysConfig getInstance() {
		// The instance is created on the first call and reused on later ones, so the startup
		// callback is registered by that one constructor run.
		if (sSysConfig == null) {
			sSysConfig = new SysConfig();
		}

		return sSysConfig;
	}
}
