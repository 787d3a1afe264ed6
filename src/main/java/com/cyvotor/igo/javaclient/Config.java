/*
 * Holds the app's settings as static fields and reads the ini file sys.txt into a map from
 * "section/key" to value. The static initializer runs reload(0), which reads the installed copy in
 * serverFolder, or else the raw resource, parses it with parse() and copies the values into the
 * public fields; callers may run reload again to refresh them. getString, getInt, getDouble and
 * getBool look keys up in the current map without regard to case and fall back to the given
 * default, so keys read through them where they are used follow a reload on their own. Loading the
 * class needs Application.anApplication already set, since serverFolder reads its files folder.
 */
package com.cyvotor.igo.javaclient;

import android.media.AudioManager;
import android.os.Environment;

import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The application's settings, all static. The getters read the ini file sys.txt ([section] and
 * key = value lines): the installed copy in serverFolder, or the raw resource before the install.
 * reload() reads it again and refreshes the fields that come from it.
 */
public final class Config {
	private static final String logname = "Config";

	private Config() {}

	// ---- build and folder settings
	public static final String packageName = "com.cyvotor.igo.javaclient";
	/**
	 * Ends in a slash so file names can be appended directly, as readIni and translatePath do; it
	 * is evaluated when the class loads, so Application.anApplication must be non-null by then.
	 */
	public static final String serverFolder = Application.anApplication.getFilesDir().getAbsolutePath() + "/";
	public static final String serverStartDir = serverFolder;
	public static final String sdcardRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	public static final String sdcardDir = sdcardRoot + "iGO/";
	public static String content_folder = null;
	public static String ux_plugin_folder = "ux";
	public static String[] assets_to_install = new String[0];
	public static String[] extlist_license = { ".lyc" };
	public static String[] extlist_lang = { ".zip" };
	public static String[] extlist_voice = { ".zip" };
	public static String[] extlist_plugins = { ".zip" };
	public static boolean install_to_sd = false;
	public static boolean check_for_dead_links = true;
	public static boolean check_folders_after_rebuild = false;
	public static boolean is_synctool = false;
	public static boolean is_toolbox = false;
	public static boolean inAppShopEnabled = false;
	public static boolean gdb = false;
	public static boolean debug = false;
	public static boolean enableInsertContactWithNewApi = false;
	public static boolean start_service_foreground = false;
	public static boolean destroy_with_activity = false;
	public static boolean getdeviceid_gemini = false;
	public static String[] gravis71g_build_model_names = new String[0];
	public static int play_main_exp_version = 0;
	public static int play_patch_exp_version = 0;
	/** no key is held here; the licence check runs with this empty key */
	public static byte[] playStorePublicKey = new byte[0];
	public static boolean publicKeyDecodeNeeded = true;

	// ---- defaults of the settings read where they are used
	public static final boolean def_callSystemExit = false;
	public static final String def_customMissingContentMessage = "";
	public static final String def_factory_reset = "factory_reset";
	public static final String def_generic_synctool_igo_package_name = packageName;
	public static final int def_generic_synctool_kill_igo_trycount = 3;
	public static final int def_generic_synctool_waiting_time = 1000;
	public static final String def_locked_to = "";
	public static final boolean def_no_zip_if_city_available = false;
	public static final boolean def_notify_network_status = true;
	public static final boolean def_recheck_igo_folder_after_restart = false;
	public static final boolean def_start_on_boot = false;
	public static final boolean def_wait_for_closing_igo = true;

	// ---- settings that reload() refreshes from sys.txt
	public static int logcat_level;
	public static int logcat_oslevel;
	public static String logcat_tag;
	public static String logcat_file;
	public static long logcat_file_delay;
	public static boolean logcat_date;
	public static boolean logcat_thread;
	/**
	 * Not refreshed by reload: it is fixed when the class loads, e.g. "(1234): " for process id
	 * 1234.
	 */
	public static final String logcat_pid = "(" + android.os.Process.myPid() + "): ";
	public static boolean fullscreen;
	public static boolean location_nmea;
	public static boolean accuracy_workaround;
	public static boolean check_gps_timestamp;
	public static int horizontal_accuracy_treshold;
	public static int gps_lost_timeout;
	public static long network_timeout;
	public static double default_latitude;
	public static double default_longitude;
	public static int update_denied_timeout_foreground;
	public static int memorywatcher_timeout_foreground;
	public static long memorywatcher_timeout_background;
	public static long background_shutdown_timeout;
	public static double background_shutdown_distance;
	public static boolean disable_restart_after_phone_call;
	public static int navigation_audio_stream;
	public static long dragprocesstime;
	public static long log_fps;
	public static int canvas_matrix_hack;
	public static int mouse_matrix_hack;
	public static boolean fourway_orientable_device;
	public static boolean upside_down_bug;
	public static long orientationchange_timeout;

	/**
	 * Replaced whole by reload and never changed in place; get reads it under the class lock.
	 */
	private static Map<String, String> sValues = new HashMap<String, String>();

	/**
	 * Reads sys.txt again and refreshes the fields. reason only names the caller in the log.
	 */
	public static synchronized void reload(int reason) {
		// The new map is built first and then swapped in, so a getter never sees a half-parsed
		// file; if reading fails the map is empty and every field below takes its default.
		sValues = parse(readIni());
		logcat_level = getInt("debug", "logcat_level", 3);
		logcat_oslevel = getInt("debug", "logcat_oslevel", 5);
		logcat_tag = getString("debug", "logcat_tag", "iGO");
		String file = getString("debug", "logcat_file", "");
		// An empty or missing value yields null rather than an empty name.
		logcat_file = file.length() > 0 ? file : null;
		logcat_file_delay = getInt("debug", "logcat_file_delay", 0);
		logcat_date = getBool("debug", "logcat_date", true);
		logcat_thread = getBool("debug", "logcat_thread", false);
		fullscreen = getBool("android", "fullscreen", true);
		location_nmea = getBool("gps", "location_nmea", true);
		accuracy_workaround = getBool("gps", "accuracy_workaround", false);
		check_gps_timestamp = getBool("gps", "check_gps_timestamp", true);
		horizontal_accuracy_treshold = getInt("gps", "horizontal_accuracy_treshold", 50);
		gps_lost_timeout = getInt("gps", "gps_lost_timeout", 10000);
		// These long fields are read through getInt, so a value beyond int range such as
		// 3000000000 fails to decode and gives the default, here 20000.
		network_timeout = getInt("gps", "network_timeout", 20000);
		default_latitude = getDouble("gps", "default_latitude", 47.4979);
		default_longitude = getDouble("gps", "default_longitude", 19.0402);
		update_denied_timeout_foreground = getInt("android", "update_denied_timeout_foreground", 3000);
		memorywatcher_timeout_foreground = getInt("android", "memorywatcher_timeout_foreground", 60000);
		memorywatcher_timeout_background = getInt("android", "memorywatcher_timeout_background", 0);
		background_shutdown_timeout = getInt("android", "background_shutdown_timeout", 0);
		background_shutdown_distance = getDouble("android", "background_shutdown_distance", 0);
		disable_restart_after_phone_call = getBool("android", "disable_restart_after_phone_call", false);
		navigation_audio_stream = getInt("sound", "navigation_audio_stream", AudioManager.STREAM_MUSIC);
		dragprocesstime = getInt("rawdisplay", "dragprocesstime", 50);
		log_fps = getInt("rawdisplay", "log_fps", 0);
		canvas_matrix_hack = getInt("rawdisplay", "canvas_matrix_hack", 0);
		mouse_matrix_hack = getInt("rawdisplay", "mouse_matrix_hack", 0);
		fourway_orientable_device = getBool("rawdisplay", "fourway_orientable_device", false);
		upside_down_bug = getBool("rawdisplay", "upside_down_bug", false);
		orientationchange_timeout = getInt("rawdisplay", "orientationchange_timeout", 1000);
		// Reason 0, which the static initializer passes, writes no log line.
		if (reason != 0)
			Application.D5(logname, "reload(" + reason + ")");
	}

	private static String readIni() {
		try {
			// The installed copy takes precedence; the raw resource is read only when no such file
			// exists, and any exception yields "", so all defaults apply.
			if (new File(serverFolder + "sys.txt").isFile())
				return StreamUtility.readFile(serverFolder + "sys.txt");
			return StreamUtility.readFile(Application.anApplication, R.raw.sys);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The whole line must match: "  [ GPS ]  " gives group 1 "GPS", which parse lower-cases to
	 * "gps", while "[gps] x" is not a header.
	 */
	private static final Pattern SECTION = Pattern.compile("\\s*\\[\\s*([^\\]]*?)\\s*\\]\\s*");
	/**
	 * The key cannot start with =, ;, # or whitespace, so lines starting with ; or # are skipped;
	 * inner spaces in a key are kept and its ends trimmed. A quoted value keeps its inner text
	 * exactly (group 3), otherwise group 4 is the rest of the line with its ends trimmed:
	 * logcat_tag = " my tag " gives " my tag ", dragprocesstime = 80 gives "80".
	 */
	private static final Pattern ENTRY = Pattern.compile("\\s*([^=;#\\s][^=]*?)\\s*=\\s*(\"([^\"]*)\"|(.*?))\\s*");

	static {
		// Must stay after SECTION and ENTRY: static initializers run in textual order, and parse
		// would meet null patterns if this block came before them.
		reload(0);
	}

	/** keys are "section/key", both lower case; values without their quotes */
	private static Map<String, String> parse(String ini) {
		Map<String, String> values = new HashMap<String, String>();
		// Entries before any header are stored under the empty section, as "/key".
		String section = "";
		for (String line : ini.split("\r?\n")) {
			Matcher m = SECTION.matcher(line);
			if (m.matches()) {
				section = m.group(1).toLowerCase();
			} else if ((m = ENTRY.matcher(line)).matches()) {
				// A later duplicate key overwrites the earlier one; lines matching neither pattern
				// are ignored.
				values.put(section + "/" + m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(4));
			}
		}
		return values;
	}

	private static synchronized String get(String section, String key) {
		// Both parts are lower-cased, as parse does, so lookups ignore case.
		return sValues.get(section.toLowerCase() + "/" + key.toLowerCase());
	}

	public static String getString(String section, String key, String def) {
		String v = get(section, key);
		return v != null ? v : def;
	}

	public static int getInt(String section, String key, int def) {
		try {
			// Integer.decode also takes hex and octal: "0x20" gives 32, "#10" gives 16, "010"
			// gives 8. A missing key decodes the default's own text; an unparsable or out-of-range
			// value returns def.
			return Integer.decode(getString(section, key, "" + def).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static double getDouble(String section, String key, double def) {
		try {
			return Double.parseDouble(getString(section, key, "" + def).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static boolean getBool(String section, String key, boolean def) {
		String v = get(section, key);
		if (v == null)
			return def;
		v = v.trim();
		// Only "1", "true", "yes" or "on" (any case, after trimming) give true; any other present
		// value, e.g. "0" or "2", gives false rather than def.
		return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on");
	}

	/** a path that is not absolute counts from serverFolder */
	public static String translatePath(String path) {
		// "logs/gps.txt" becomes serverFolder + "logs/gps.txt"; "/data/x" is returned unchanged.
		return path.startsWith("/") ? path : serverFolder + path;
	}

	/** whether the engine gets a fix at the default coordinates before the first real one */
	public static boolean useDefaultLocation() {
		// Read on each call, so it follows a reload.
		return getBool("gps", "use_default_location", false);
	}

	/** the device's EGL library, for the engine's GL driver */
	public static String find_libEGL() {
		// The 64-bit folder is tried first; when neither file exists the bare name is returned.
		for (String path : new String[] { "/system/lib64/libEGL.so", "/system/lib/libEGL.so" }) {
			if (new File(path).exists())
				return path;
		}
		return "libEGL.so";
	}
}
