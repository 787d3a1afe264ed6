/*
 * Bridges the navigation core's speech requests to the Android TextToSpeech engine. say() expands
 * each "<ESC…ESC>" marker in the text through the EngineSpecific variant that onInit picked from
 * the default engine's package name, then queues the result under the utterance id
 * "requestId,engineIndex". Completion comes back through onUtteranceCompleted, or at once when
 * speech is skipped, and reportCompletion forwards it to NNG.TTS_Finished via
 * ServerRunner.callNNG. mTTSLock guards the shared state, and create() blocks until onInit has
 * run. Speed, pitch and language set before the engine is ready are stored and applied later.
 */
package com.cyvotor.igo.javaclient.tts;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.androidgo.IgoModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * The object is its own OnInitListener, passed in create(), and onInit registers it as the
 * utterance listener, so both engine callbacks land here.
 */
final class TTSSpeakerImpl implements TTSSpeaker, TextToSpeech.OnInitListener,
		TextToSpeech.OnUtteranceCompletedListener {

	private static final String logname = "TTSSpeakerImpl";

	/**
	 * Built with new String so the monitor is not the interned literal, which other code could
	 * lock on; create() waits on it and onInit notifies it.
	 */
	private final String mTTSLock = new String("TTSLock");

	private TextToSpeech mTTSEngine = null;
	/**
	 * Starts as the plain base variant so markers resolve to bare "ort" text before onInit
	 * replaces it; destroy() sets it to null.
	 */
	private EngineSpecific mSpecific = new EngineSpecific();
	/**
	 * Set by a successful onInit and by onActivityResult, cleared by a failed init and by
	 * destroy(); while false, say() reports completion without speaking.
	 */
	private boolean mReadyToSpeak = false;
	/**
	 * Kept even before the engine exists so that onInit can push non-default values.
	 */
	private float mSpeechRate = 1.0f;
	private float mPitch = 1.0f;
	/**
	 * Last requested locale and voice; onActivityResult passes them back to setLanguageAndVoice.
	 */
	private Locale mLocale = null;
	private String mVoice = null;
	private boolean mMuted = false;

	/**
	 * Maps the three-letter codes found in an item's "lang" attribute to a Locale.
	 */
	private HashMap<String, Locale> iGOLocale = new HashMap<String, Locale>();
	/**
	 * Maps codes as Locale.getISO3Language returns them, such as "deu", to the alternate codes
	 * used in the Ivona alphabet name, such as "ger".
	 */
	private HashMap<String, String> ISO639_2_to_2T = new HashMap<String, String>();

	/**
	 * Default dialect: items become their plain "ort" text, other tags vanish, and the language is
	 * set directly on the engine.
	 */
	class EngineSpecific {

		/**
		 * The locale this wrapper last applied, compared against the engine's own locale to notice
		 * changes made elsewhere.
		 */
		Locale currentTTSLocale = Locale.getDefault();

		String resolveItem(HashMap<String, String> map) {
			String ort = map.get("ort");
			return ort != null ? ort : "";
		}

		String resolveTag(String tag, HashMap<String, String> map) {
			// Any non-item tag yields an empty string, so its marker is dropped from the spoken
			// text.
			return "";
		}

		/**
		 * Runs before every utterance in say(); a null engine locale never equals
		 * currentTTSLocale, so it also triggers a reset.
		 */
		void setLanguageIfChangedByExternal() {
			if (mTTSEngine == null) {
				return;
			}
			Locale engineLocale = mTTSEngine.getLanguage();
			if (currentTTSLocale.equals(engineLocale)) {
				Application.D5(logname, "setLanguageIfChangedByExternal() no need to do anything");
				return;
			}

			setLanguage(currentTTSLocale);
			Application.D3(logname, "setLanguageIfChangedByExternal() language set to " + currentTTSLocale.toString());
		}

		int setLanguage(Locale locale) {
			int rv = 0;
			if (mTTSEngine != null) {
				// A negative result means missing data or an unsupported language;
				// setLanguageAndVoice treats it as failure.
				rv = mTTSEngine.setLanguage(locale);
				// Reads back what the engine actually accepted, which may differ from the
				// requested locale.
				currentTTSLocale = mTTSEngine.getLanguage();
				Application.D3(logname, ("setLanguage('" + locale.toString() + "') = " + String.valueOf(rv)));
			}
			return rv;
		}

		int stop() {
			return mTTSEngine == null ? 0 : mTTSEngine.stop();
		}

	}

	/**
	 * Emits SSML phoneme elements with a fixed alphabet name supplied by the constructor.
	 */
	class SSMLEngineSpecific extends EngineSpecific {

		String mAlphabet;

		SSMLEngineSpecific(String alphabet) {
			mAlphabet = alphabet;
		}

		String resolveItem(HashMap<String, String> map) {
			String ph = map.get("ph");
			String ort = map.get("ort");
			if (ph != null) {
				// Backslashes are doubled first so the ones added before quotes are not doubled
				// again; ph a"b becomes a\"b.
				String phonicStr = ph.replace("\\", "\\\\").replace("\"", "\\\"");
				if (ort != null) {
					return "<phoneme alphabet=\"" + mAlphabet + "\" ph=\"" + phonicStr + "\">" + ort + "</phoneme>";
				}
				// With no orthography the element is self-closing.
				return "<phoneme alphabet=\"" + mAlphabet + "\" ph=\"" + phonicStr + "\"/>";
			}
			return ort != null ? ort : "";
		}

	}

	class ParrotEngineSpecific extends EngineSpecific {

		/**
		 * Indexed by the item's "a" attribute; only index 2 gets a locale suffix.
		 */
		private final String[] alphabetName = { "x-sampa", "x-sampa", "x-NT-sampa", "x-sampa", "x-sampa", "x-sampa", "x-sampa", "ipa" };

		String resolveItem(HashMap<String, String> map) {
			String ph = map.get("ph");
			String ort = map.get("ort");
			if (ph != null) {
				String phonicStr = ph.replace("\\", "\\\\").replace("\"", "\\\"");
				String s = map.get("a");
				// A missing "a" means index 0.
				int i = s == null ? 0 : Integer.parseInt(s, 10);
				String alphabet;
				// Out-of-range indexes fall back to the first entry.
				if (i < 0 || i >= alphabetName.length) {
					alphabet = alphabetName[0];
				} else if (i != 2) {
					alphabet = alphabetName[i];
				} else {
					Locale locale = null;
					s = map.get("lang");
					if (s != null) {
						locale = iGOLocale.get(s);
					}
					if (locale == null) {
						alphabet = alphabetName[i];
					} else {
						// For a=2 and lang=GER this gives "x-NT-sampa_de-DE"; an unknown lang
						// leaves plain "x-NT-sampa".
						alphabet = alphabetName[i] + "_" + locale.getLanguage() + "-" + locale.getCountry();
					}
				}

				if (ort != null) {
					return "<phoneme alphabet=\"" + alphabet + "\" ph=\"" + phonicStr + "\">" + ort + "</phoneme>";
				}
				return "<phoneme alphabet=\"" + alphabet + "\" ph=\"" + phonicStr + "\"/>";
			}
			return ort != null ? ort : "";
		}

		/**
		 * Leaves the engine untouched: it records the locale and returns 2 only when language and
		 * country match the device default, otherwise -2, which makes setLanguageAndVoice return
		 * false.
		 */
		int setLanguage(Locale locale) {
			currentTTSLocale = locale;
			if (mTTSEngine == null) {
				return 0;
			}
			return Locale.getDefault().getISO3Language().equals(locale.getISO3Language())
					&& Locale.getDefault().getISO3Country().equals(locale.getISO3Country()) ? 2 : -2;
		}

	}

	class IvonaEngineSpecific extends EngineSpecific {

		/**
		 * Wraps text in say-as with single-quoted attributes when a type is given.
		 */
		String formatOrtho(String ort, String otype) {
			if (otype == null || otype.isEmpty()) {
				return ort;
			}
			return "<say-as interpret-as='" + otype + "'>" + ort + "</say-as>";
		}

		/**
		 * Without a format this falls back to the two-argument form.
		 */
		String formatOrtho(String ort, String otype, String oformat) {
			if (oformat == null || oformat.isEmpty()) {
				return formatOrtho(ort, otype);
			}
			return "<say-as interpret-as='" + otype + "' format='" + oformat + "'>" + ort + "</say-as>";
		}

		String resolveItem(HashMap<String, String> map) {
			String ph = map.get("ph");
			String ort = map.get("ort");
			String otype = map.get("otype");
			// Defaulting to "address" wraps every orthography in say-as unless "otype" is present
			// but empty.
			if (otype == null)
				otype = "address";
			String lang = map.get("lang");
			// a code missing from the table falls back to the current locale too
			Locale locale = (lang != null) ? iGOLocale.get(lang) : null;
			if (locale == null)
				locale = currentTTSLocale;
			if (ph != null) {
				// Apostrophes become "_j" because ph is written inside single quotes below.
				String phonicStr = ph.replace("'", "_j");
				String alphabet;
				String s = map.get("a");
				int i = s == null ? 0 : Integer.parseInt(s, 10);
				switch (i) {
				case 0:
					alphabet = "x-sampa";
					break;
				case 2:
					// Uses the item's language, else the current one; de-DE gives "deu", mapped to
					// "ger", so the alphabet is "nt-sampa-ger".
					alphabet = "nt-sampa-" + iso639_2_to_2T(locale.getISO3Language());
					break;
				case 6:
					alphabet = "x-sampa";
					break;
				case 7:
					alphabet = "ipa";
					break;
				// Unlisted alphabet numbers are logged and spoken as x-sampa.
				default:
					alphabet = "x-sampa";
					Application.D3(logname, "Unsupported alphabet: " + i);
					break;
				}
				if (ort != null) {
					return "<phoneme alphabet=\"" + alphabet + "\" ph='" + phonicStr + "'>" + formatOrtho(ort, otype)
							+ "</phoneme>";
				}
				return "<phoneme alphabet=\"" + alphabet + "\" ph='" + phonicStr + "'/>";
			}
			return ort != null ? formatOrtho(ort, otype) : "";
		}

	}

	/**
	 * SSML with "xsampa", plus a stop that reports every pending request as finished before
	 * stopping the engine.
	 */
	class SVoxEngineSpecific extends SSMLEngineSpecific {

		SVoxEngineSpecific() {
			super("xsampa");
		}

		int stop() {
			// Because the ids are removed here, a later completion callback for one finds it
			// absent and does not report it a second time.
			while (!mCurrentRequestIds.isEmpty()) {
				// remove(0) with an int removes by position, unlike the value-based removal in
				// onUtteranceCompleted.
				int requestId = mCurrentRequestIds.remove(0);
				Application.D5(logname, "Cancelling request '" + String.valueOf(requestId) + "'");
				reportCompletion(requestId, ServerRunner.getEngineIndex());
			}
			return super.stop();
		}

	}

	/**
	 * Filled from the voice list in onActivityResult and cleared on each successful init.
	 */
	private HashSet<Locale> mSupportedLocales = new HashSet<Locale>();
	/**
	 * Request ids in the order say() queued them; guarded by mTTSLock.
	 */
	private ArrayList<Integer> mCurrentRequestIds = new ArrayList<Integer>();
	/**
	 * Volatile so create() can test it without the lock on its fast path.
	 */
	private volatile boolean mInitDone = false;

	/**
	 * Only fills the lookup tables; the engine is built later by create().
	 */
	public TTSSpeakerImpl() {

		// Several keys share one locale, such as FRA and FRE, and some add a "Latin" variant.
		iGOLocale.put("ALB", new Locale("sq", "AL"));
		iGOLocale.put("ARA", new Locale("ar", "AE"));
		iGOLocale.put("AUS", new Locale("en", "AU"));
		iGOLocale.put("BEL", new Locale("be", "BY"));
		iGOLocale.put("BET", new Locale("be", "BY", "Latin"));
		iGOLocale.put("BOS", new Locale("bs", "BA"));
		iGOLocale.put("BRA", new Locale("pt", "BR"));
		iGOLocale.put("BUL", new Locale("bg", "BG"));
		iGOLocale.put("CAT", new Locale("ca", "AD"));
		iGOLocale.put("CHI", new Locale("zh", "CN"));
		iGOLocale.put("CHT", new Locale("zh", "CN"));
		iGOLocale.put("CRO", new Locale("hr", "HR"));
		iGOLocale.put("CZE", new Locale("cs", "CZ"));
		iGOLocale.put("DAN", new Locale("da", "DK"));
		iGOLocale.put("DUT", new Locale("nl", "NL"));
		iGOLocale.put("DUZ", new Locale("nl", "ZA"));
		iGOLocale.put("ENA", new Locale("en", "AU"));
		iGOLocale.put("ENG", new Locale("en", "GB"));
		iGOLocale.put("ENS", new Locale("en", "ZA"));
		iGOLocale.put("ENU", new Locale("en", "US"));
		iGOLocale.put("EST", new Locale("et", "EE"));
		iGOLocale.put("FIN", new Locale("fi", "FI"));
		iGOLocale.put("FRA", new Locale("fr", "FR"));
		iGOLocale.put("FRE", new Locale("fr", "FR"));
		iGOLocale.put("FSW", new Locale("sv", "SE"));
		iGOLocale.put("GER", new Locale("de", "DE"));
		iGOLocale.put("GLE", new Locale("ga", "IE"));
		iGOLocale.put("GRE", new Locale("el", "GR"));
		iGOLocale.put("GRL", new Locale("el", "GR", "Latin"));
		iGOLocale.put("HEB", new Locale("he", "IL"));
		iGOLocale.put("HUN", new Locale("hu", "HU"));
		iGOLocale.put("ICE", new Locale("is", "IS"));
		iGOLocale.put("IND", new Locale("hi", "IN"));
		iGOLocale.put("IRE", new Locale("ga", "IE"));
		iGOLocale.put("ITA", new Locale("it", "IT"));
		iGOLocale.put("JPN", new Locale("ja", "JP"));
		iGOLocale.put("KOR", new Locale("ko", "KR"));
		iGOLocale.put("LAT", new Locale("lv", "LV"));
		iGOLocale.put("MAY", new Locale("ms", "MY"));
		iGOLocale.put("MLT", new Locale("mt", "MT"));
		iGOLocale.put("NED", new Locale("nl", "NL"));
		iGOLocale.put("NOR", new Locale("no", "NO"));
		iGOLocale.put("POB", new Locale("pt", "BR"));
		iGOLocale.put("POL", new Locale("pl", "PL"));
		iGOLocale.put("POR", new Locale("pt", "PT"));
		iGOLocale.put("ROM", new Locale("ro", "RO"));
		iGOLocale.put("RUL", new Locale("ru", "RU", "Latin"));
		iGOLocale.put("RUS", new Locale("ru", "RU"));
		iGOLocale.put("SEN", new Locale("en", "SG"));
		iGOLocale.put("SER", new Locale("sr", "RS"));
		iGOLocale.put("SLO", new Locale("sk", "SK"));
		iGOLocale.put("SLV", new Locale("sl", "SI"));
		iGOLocale.put("SPA", new Locale("es", "ES"));
		iGOLocale.put("SWE", new Locale("sv", "SE"));
		iGOLocale.put("THA", new Locale("th", "TH"));
		iGOLocale.put("THE", new Locale("en", "TH"));
		iGOLocale.put("TUR", new Locale("tr", "TR"));
		iGOLocale.put("UKR", new Locale("uk", "UA"));
		iGOLocale.put("URL", new Locale("uk", "UA", "Latin"));

		ISO639_2_to_2T.put("bod", "tib");
		ISO639_2_to_2T.put("ces", "cze");
		ISO639_2_to_2T.put("cym", "wel");
		ISO639_2_to_2T.put("deu", "ger");
		ISO639_2_to_2T.put("ell", "gre");
		ISO639_2_to_2T.put("eus", "baq");
		ISO639_2_to_2T.put("fas", "per");
		ISO639_2_to_2T.put("fra", "fre");
		ISO639_2_to_2T.put("hye", "arm");
		ISO639_2_to_2T.put("isl", "ice");
		ISO639_2_to_2T.put("kat", "geo");
		ISO639_2_to_2T.put("mkd", "mac");
		ISO639_2_to_2T.put("mri", "mao");
		ISO639_2_to_2T.put("msa", "may");
		ISO639_2_to_2T.put("mya", "bur");
		ISO639_2_to_2T.put("nld", "dut");
		ISO639_2_to_2T.put("ron", "rum");
		ISO639_2_to_2T.put("slk", "slo");
		ISO639_2_to_2T.put("sqi", "alb");
		ISO639_2_to_2T.put("zho", "chi");

	}

	/**
	 * Returns the mapped code or the input unchanged: "fra" gives "fre", "ita" stays "ita", and
	 * null stays null.
	 */
	public String iso639_2_to_2T(String iso639_2) {
		if (iso639_2 == null) {
			return null;
		}
		String rv = ISO639_2_to_2T.get(iso639_2);
		return rv != null ? rv : iso639_2;
	}

	public Locale parseLocale(String edited_locale) {
		// Splits on '-' or '_': "en_US" gives en and US, "sr-RS-Latin" adds a variant, and parts
		// past the third are ignored.
		String[] s = edited_locale.split("[-_]");
		switch (s.length) {
		// A string made only of separators splits to no parts and is used whole as the language.
		case 0:
			return new Locale(edited_locale);
		case 1:
			return new Locale(s[0]);
		case 2:
			return new Locale(s[0], s[1]);
		default:
			return new Locale(s[0], s[1], s[2]);
		}
	}

	/**
	 * Carries the engine index captured when the request was queued, so the finish goes back to
	 * the same core instance.
	 */
	private void reportCompletion(final int requestId, final int engineIndex) {
		ServerRunner.callNNG(new Runnable() {

			@Override
			public void run() {
				Application.D5(logname, "calling TTS_Finished: " + requestId); //$NON-NLS-1$
				NNG.TTS_Finished(requestId);
			}
		}, engineIndex);
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		Application.D5(logname, "onUtteranceCompleted: " + utteranceId); //$NON-NLS-1$

		// Parses the id say() built: "42,1" gives request 42 and engine 1.
		int comma = utteranceId.indexOf(',');
		final int requestId = Integer.parseInt(utteranceId.substring(0, comma));
		final int engineIndex = Integer.parseInt(utteranceId.substring(comma + 1));
		// The list is shared with say() and stop(), which change it under mTTSLock.
		synchronized (mTTSLock) {
			// Out-of-order completion is only logged; removal below is by value either way.
			if (mCurrentRequestIds.isEmpty()) {
				Application.D3(logname, "Completed utterance '" + utteranceId + "' but the request list is empty");
			} else if (mCurrentRequestIds.get(0) != requestId) {
				Application.D3(logname, "Completed utterance '" + utteranceId
						+ "' is not at the front of the request list");
			}
			// Removes the first equal entry; an id already drained by SVox stop is absent, so
			// nothing is reported.
			if (!mCurrentRequestIds.remove(Integer.valueOf(requestId))) {
				Application.D3(logname, "Completed utterance '" + utteranceId + "' was not found in the request list");
				return;
			}
		}

		// Negative ids are tracked in the list but not reported from here.
		if (requestId < 0) {
			return;
		}

		reportCompletion(requestId, engineIndex);

	}

	@Override
	public void onInit(int status) {

		Application.D3(logname, "TTS onInit: " + status);

		synchronized (mTTSLock) {
			if (status == TextToSpeech.SUCCESS) {

				String engine = mTTSEngine.getDefaultEngine();
				Application.D3(logname, "TTS onInit engine=" + engine);

				// svox and ivona match by prefix and the others exactly; three named engines get
				// plain text, and any other engine gets SSML with "xsampa".
				if (engine.startsWith("com.svox")) {
					mSpecific = new SVoxEngineSpecific();
				} else if (engine.startsWith("com.ivona.tts")) {
					mSpecific = new IvonaEngineSpecific();
				} else if (engine.equals("com.parrot.hsti.tts")) {
					mSpecific = new ParrotEngineSpecific();
				} else if (engine.equals("edu.cmu.cs.speech.tts.flite")) {
					mSpecific = new EngineSpecific();
				} else if (engine.equals("com.samsung.SMT")) {
					mSpecific = new EngineSpecific();
				} else if (engine.equals("com.google.android.tts")) {
					mSpecific = new EngineSpecific();
				} else {
					mSpecific = new SSMLEngineSpecific("xsampa");
				}

				// Applies rate and pitch set before init; defaults are left alone.
				if (mSpeechRate != 1.0) {
					mTTSEngine.setSpeechRate(mSpeechRate);
				}
				if (mPitch != 1.0) {
					mTTSEngine.setPitch(mPitch);
				}

				// Without this listener the request list would not drain and the core would get no
				// TTS_Finished for spoken text.
				mTTSEngine.setOnUtteranceCompletedListener(this);

				Intent checkIntent = new Intent();
				checkIntent.setPackage(engine);
				checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

				mSupportedLocales.clear();
				// Speaking is enabled here, before any supported-locale list arrives.
				mReadyToSpeak = true;

			} else {
				mReadyToSpeak = false;
			}

			// create() waits on mTTSLock, which its wait releases, so this can take it even while
			// a caller of create() holds it.
			mInitDone = true;
			mTTSLock.notifyAll();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Application.D3(logname, "onActivityResult; resultCode='" + String.valueOf(resultCode) + "'");
		// Even a failed check still reads whatever voice list came back and then enables speaking.
		if (requestCode == 1250) {
			ArrayList<String> availableVoices = (data != null) ? data.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES) : null;
			if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				Application.D3(logname, "chkdata failed " + String.valueOf(resultCode) //$NON-NLS-1$
						+ ", but anyway, supported="); //$NON-NLS-1$
			}
			// A check that failed may return no data or no voice list.
			if (availableVoices != null) {
				for (String localeStr: availableVoices) {
					// Each entry goes through parseLocale, so "eng-GBR" becomes language "eng",
					// country "GBR".
					Locale locale = parseLocale(localeStr);
					Application.D3(logname, "Supported locale; code='" + localeStr + "'");
					mSupportedLocales.add(locale);
				}
			}
			// Re-applies the locale requested before the engine was ready, otherwise adopts the
			// engine's language, or the device default if it has none.
			if (mLocale != null) {
				setLanguageAndVoice(mLocale.toString(), mVoice);
			} else {
				mLocale = mTTSEngine.getLanguage();
				if (mLocale == null) {
					mLocale = Locale.getDefault();
				}
			}

			mReadyToSpeak = true;
		}
	}

	@Override
	public void create() {
		synchronized (mTTSLock) {
			// Callers such as say() already hold mTTSLock; the monitor is reentrant, and wait()
			// below releases it so onInit can enter.
			if (mTTSEngine == null) {
				Application.D5(logname, "create()"); //$NON-NLS-1$
				mTTSEngine = new TextToSpeech(Application.anApplication, this);
			}
		}
		
		// Once init has run, later calls return here without locking.
		if (mInitDone) {
			return;
		}
		
		Application.D5(logname, "mInitDone.wait() start");
		// The flag is checked under the lock that onInit sets it under, so its notify is not
		// missed; the loop covers other wakeups. An interrupt returns without init having
		// completed.
		synchronized (mTTSLock) {
			while (!mInitDone) {
				try {
					mTTSLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}

	@Override
	public void destroy() {
		// mInitDone stays true, so a later create() builds a new engine without waiting; say()
		// skips and reports each request until that engine's onInit sets ready again.
		synchronized (mTTSLock) {
			Application.D5(logname, "destroy()"); //$NON-NLS-1$
			mReadyToSpeak = false;
			if (mSpecific != null) {
				// Stopping before shutdown lets the SVox variant report its pending requests.
				mSpecific.stop();
				mSpecific = null;
			}
			if (mTTSEngine != null) {
				mTTSEngine.shutdown();
				mTTSEngine = null;
			}
		}
	}

	// Parses "tag ESC key=value ESC ..." into the tag name and its attribute map.
	private String resolveTag(String content) {
		// Content "item ESC ort=Main St ESC a=0" gives tag "item" and the map {ort: Main St, a:
		// 0}; a segment without '=' maps to "".
		HashMap<String, String> map = new HashMap<String, String>();
		// With no ESC the whole content is the tag name and the map stays empty.
		int tagEnd = content.indexOf(27);
		if (tagEnd >= 0) {
			for (int j = tagEnd+1;;) {
				int equ = content.indexOf('=', j);
				int next;
				int esc = content.indexOf(27, j);
				// an '=' past the next ESC belongs to a later segment
				if (equ < 0 || (esc >= 0 && esc < equ)) {
					next = esc;
					if (next >= 0) {
						map.put(content.substring(j, next), "");
						j = next;
					} else {
						map.put(content.substring(j), "");
						break;
					}
				} else {
					next = content.indexOf(27, equ + 1);
					if (next >= 0) {
						map.put(content.substring(j, equ), content.substring(equ + 1, next));
						j = next;
					} else {
						map.put(content.substring(j, equ), content.substring(equ + 1));
						break;
					}
				}
				// Steps past the ESC that ended the segment.
				j++;
			}
			String tag = content.substring(0, tagEnd);
			if (tag.equals("item")) {
				Application.D5(logname,
						"resolveItem; " + "a='" + map.get("a") + "', ph='" + map.get("ph") + "', ort='" + map.get("ort")
								+ "'");
				return mSpecific.resolveItem(map);
			} else {
				return mSpecific.resolveTag(tag, map);
			}
		}

		return mSpecific.resolveTag(content, map);
	}

	/**
	 * Read from the model each time; say() divides it by 255, so 255 gives engine volume 1.0 and
	 * 51 gives 0.2.
	 */
	public int getVoiceVolume() {
		int voiceVolume = IgoModel.ROOT_MODEL.getIntModel("sound.voice_volume").get();
		Application.D5(logname, "voiceVolume=" + String.valueOf(voiceVolume));
		return voiceVolume;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void say(final int requestId, String text) {
		// ESC is shown as '^' so the log stays readable.
		Application.D5(logname, "say(" + requestId + "," + text.replace('\u001b', '^') + ")");

		synchronized (mTTSLock) {
			// destroy() drops the engine's specifics until a new engine's onInit
			if (mSpecific != null)
				mSpecific.setLanguageIfChangedByExternal();
			
			// Creates the engine on first use and, that time, blocks until init.
			create();
			// Muted, not ready or zero volume: completion is reported at once so the core is not
			// left waiting.
			if (mReadyToSpeak && !mMuted && getVoiceVolume() > 0) {

				HashMap<String, String> mapParams = new HashMap<String, String>();
				mapParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, "" + Application.getSoundStream());
				// This "requestId,engineIndex" format is what onUtteranceCompleted parses.
				mapParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "" + requestId + "," + ServerRunner.getEngineIndex());
				mapParams.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "" + ((float) getVoiceVolume()) / 255);
				String result = "";
				String nextChunk;
				// Each "<ESC…ESC>" marker is replaced in place: "Go <ESC item ESC ort=Main ESC>
				// now" becomes "Go Main now" under the plain dialect.
				for (int i = 0, escape, end;;) {
					escape = text.indexOf("<\u001b", i);
					if (escape < 0) {
						result = result.concat(text.substring(i));
						break;
					}
					nextChunk = result.concat(text.substring(i, escape));
					end = text.indexOf("\u001b>", escape);
					// An unclosed marker is kept raw, ESC included, together with the rest of the
					// text.
					if (end < 0) {
						Application.D2(logname, "Missing end-of-item marker; '" + text + "'");
						result = nextChunk.concat(text.substring(escape));
						break;
					}
					final String s = text.substring(escape + 2, end);
					result = nextChunk.concat(resolveTag(s));
					i = end + 2;
				}

				Application.D5(logname, ("requestId: " + requestId + " text = '" + result + "'"));

				// Added before speak() so that an early completion callback finds the id.
				mCurrentRequestIds.add(requestId);

				// QUEUE_ADD appends behind earlier utterances instead of interrupting them.
				mTTSEngine.speak(result, TextToSpeech.QUEUE_ADD, mapParams);
			} else {
				Application.D5(logname, "skipping due to muted state: " + requestId + " text = '" + text + "'");
				reportCompletion(requestId, ServerRunner.getEngineIndex());
			}
		}

	}

	@Override
	public boolean testLanguageAndVoice(final String locale, final String voice) {
		Application.D5(logname, "testLanguageAndVoice(" + locale + "," + voice + ")"); //$NON-NLS-1$
		synchronized (mTTSLock) {
			if (mReadyToSpeak) {
				Locale targetLocale = parseLocale(locale);
				String iso3Language = targetLocale.getISO3Language();
				String iso3Country = targetLocale.getISO3Country();
				String variant = targetLocale.getVariant();
				int lang = mTTSEngine.isLanguageAvailable(targetLocale);
				Application.D3(logname,
						("testLanguage('" + iso3Language + "', '" + iso3Country + "', '" + variant + "') = " + String
								.valueOf(lang)));
				// Any non-negative availability level counts as supported.
				if (lang >= 0) {
					Application.D2(logname, "Supported TTS language; locale='" + targetLocale.toString() + "', level='"
							+ String.valueOf(lang) + "'");
					return true;
				} else {
					Application.D2(logname, "No TTS support for this language; locale='" + targetLocale.toString() + "'");
					return false;
				}
			} else {
				Application.D2(logname, "TTS language testing not yet available; locale='" + locale + "'");
				return true;
			}
		}
	}

	@Override
	public boolean setLanguageAndVoice(String locale, String voice) {
		Application.D5(logname, "setLanguageAndVoice(" + locale + "," + voice + ")"); //$NON-NLS-1$

		synchronized (mTTSLock) {
			// Stored even when deferred, so onActivityResult can apply it later.
			mLocale = parseLocale(locale);
			mVoice = voice;
			if (!mReadyToSpeak) {
				Application.D2(logname, "Deferring TTS language setting; locale='" + mLocale.toString() + "'");
				create();
				return true;
			}
			if (mSpecific.setLanguage(mLocale) < 0) {
				Application.D2(logname, "No TTS support for this language; locale='" + mLocale.toString() + "'");
				return false;
			}
			Application.D2(logname, "Setting TTS language; locale='" + mLocale.toString() + "'");
			return true;
		}
	}

	@Override
	public void setSpeed(int speed) {
		Application.D5(logname, "setSpeed(" + speed + ")");
		synchronized (mTTSLock) {
			// Speed is a percentage: 150 gives 1.5, and zero or negative gives 0.01.
			float rate = speed > 0 ? ((float) speed) / 100 : 0.01f;
			// 0.01 = min speed
			// 1.0 = normal
			if (mReadyToSpeak && mSpeechRate != rate) {
				mTTSEngine.setSpeechRate(rate);
			}
			// Stored regardless of readiness so onInit can apply it.
			mSpeechRate = rate;
		}
	}

	@Override
	public void setSampleRate(int sampleRate) {
		Application.D5(logname, "setSampleRate(" + sampleRate + ")");
		synchronized (mTTSLock) {
			// 22050 gives pitch 2.0 and 11025 gives 1.0; non-positive values give 1.0.
			float pitch = sampleRate > 0 ? ((float) sampleRate) / 11025 : 1.0f;
			if (mReadyToSpeak && mPitch != pitch) {
				mTTSEngine.setPitch(pitch);
			}
			mPitch = pitch;
		}
	}

	@Override
	public void stop() {
		synchronized (mTTSLock) {
			Application.D3(logname, "stop()");
			if (mSpecific != null) {
				mSpecific.stop();
			}
		}
	}

	@Override
	public void setMuted(boolean muted) {
		Application.D4(logname, "setMuted: " + muted);
		synchronized (mTTSLock) {
			// Stops only on the change to muted; while muted, say() reports completion without
			// speaking.
			if (!mMuted && muted && mSpecific != null) {
				Application.D5(logname, "setMuted: mSpecific.stop()");
				mSpecific.stop();
			}
			mMuted = muted;
		}
	}

}
