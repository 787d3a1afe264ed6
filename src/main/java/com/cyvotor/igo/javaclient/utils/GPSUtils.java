package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides several utility functions for handling GPS data.
 */
public class GPSUtils {

	private static final String logname = "GPSUtils";

	/**
	 * Normalizes a given GPS position made of a latitude and a longitude part separated by " x ", each part
	 * holding a direction letter and a value, into a form like 48.546833,-122.598017
	 * 
	 * @param coords Coordinates represented as a String, the two parts separated by " x ".
	 * @return Either the normalized coordinates in the form "y.zzzz,x.zzzz" or if the normalisation could not be performed
	 *         successfully, the original argument.
	 */
	public static String normalizeGPSCoords(String coords) {
		// The input comes back unchanged unless it splits on " x " into two parts and each part
		// splits on single spaces into exactly two tokens. A token too short for the substring
		// calls throws StringIndexOutOfBoundsException, which is not caught here.
		String[] coordSplit;
		String[] sAry;
		double y, x;

		coordSplit = coords.split(" x ");
		if (coordSplit.length == 2) {
			sAry = coordSplit[0].split(" ");
			if (sAry.length == 2) {
				try { // first latitude
					// The latitude part loses the first character of its first token and the last
					// of its second, so "<N 48.5>" gives "N" and "48.5".
					sAry[0] = sAry[0].substring(1);
					sAry[1] = sAry[1].substring(0, sAry[1].length() - 1);
					y = Double.parseDouble(sAry[1]);
					// Any letter other than S keeps the value positive.
					if (sAry[0].equalsIgnoreCase("S"))
						y *= -1; // south is negative
				}
				catch (NumberFormatException e) {
					Application.D4(logname, sAry[1] + " represents no double value");
					return coords;
				}

				// Reached only after the latitude parsed; a longitude part with the wrong token
				// count still returns the original string.
				sAry = coordSplit[1].split(" ");
				if (sAry.length == 2) { // ok, have both elements, so now longitude
					try { // now longitude
						// Here the first token is kept whole and two characters are cut from the
						// value, so "W 122.6>]" gives "W" and "122.6".
						sAry[1] = sAry[1].substring(0, sAry[1].length() - 2);
						x = Double.parseDouble(sAry[1]);
						if (sAry[0].equalsIgnoreCase("W"))
							x *= -1; // west is negative
					}
					catch (NumberFormatException e) {
						Application.D4(logname, sAry[1] + " represents no double value");
						return coords;
					}
					// Double.toString decides the digits: 48.5 and -122.6 give "48.5,-122.6",
					// while very small or large values come out in E notation.
					coords = y + "," + x;
				}
			}
		}
		return coords;
	}

	/**
	 * Normalizes a formatted GPS address to a form like y.zzzz,x.zzzz
	 * 
	 * @param rawText The raw text which contains the GPS address.
	 * @param type Determines the output format: 1 returns the bare normalized coordinates, any other value wraps
	 *        them in GPS[...].
	 * @return The normalized GPS string, either as y.zzzz,x.zzzz or as GPS[y.zzzz,x.zzzz].
	 */
	public static String normalizeGPSFormatted(String rawText, int type) {
		// Any type other than 1, including 0 and negatives, gets the GPS[...] wrapper.
		switch (type) {
		case 1:
			rawText = normalizeGPSCoords(rawText);
			break;
		default:
			rawText = "GPS[" + normalizeGPSCoords(rawText) + "]";
			break;
		}
		return rawText;
	}

	/**
	 * Encodes a given GPS position as a string of the form: "GPS[y.zzzz,x.zzzz]". It will not be normalised, this
	 * method will only turn the given coordinates into the specified format.
	 * 
	 * @param position The position which should be encoded.
	 * @return A string representation of the GPS position in the form "GPS[y.zzzz,x.zzzz]".
	 */
	public static String encodeGPSCoord(GCoor position) {
		String encoded;

		// 48.5 and -122.6 give "GPS[48.5,-122.6]", the form parseGPS and decodeGPSCoord read back.
		encoded = "GPS[" + position.latitude + "," + position.longitude + "]";
		return encoded;
	}

	/**
	 * Decodes a given GPS position as a string of the form: "GPS[y.zzzz,x.zzzz]" and puts it into a {@code GCoor}
	 * object.
	 * 
	 * @param encoded A string representation of the GPS position in the form "GPS[y.zzzz,x.zzzz]".
	 * @return The decoded GPS {@link GCoor GCoor}.
	 */
	public static GCoor decodeGPSCoord(String encoded) {
		String coordsString;
		GCoor coords;

		// Without "GPS[" or without exactly one comma, the GCoor comes back unfilled, never null.
		// A non-numeric part throws NumberFormatException to the caller.
		coordsString = parseGPS(encoded);
		coords = new GCoor();
		if (coordsString != null) {
			String[] coordsSplit;
			coordsSplit = coordsString.split(",");
			if (coordsSplit.length == 2) {
				coords.latitude = Double.parseDouble(coordsSplit[0]);
				coords.longitude = Double.parseDouble(coordsSplit[1]);
			}
		}
		return coords;
	}

	/**
	 * This will parse an encoded GPS position into a String containing only the coordinates.
	 * <p>
	 * Example: "GPS[y.zzzz,x.zzzz]" turns into "y.zzzz,x.zzzz".
	 * 
	 * @param encodedGPS The encoded GPS position.
	 * @return The decoded GPS position.
	 */
	public static String parseGPS(String encodedGPS) {
		String coords = null;
		// Only the first "GPS[" counts; 4 is its length. Without a closing bracket everything
		// after the marker is returned, and without the marker the result is null.
		int idx = encodedGPS.indexOf("GPS[");
		if (idx != -1) {
			int idx1;
			coords = encodedGPS.substring(idx + 4);
			idx1 = coords.indexOf(']');
			if (idx1 != -1)
				coords = coords.substring(0, idx1);
		}
		return coords;
	}

	/**
	 * Retrieves a GPS coordinate from a string of the form $[&lt;80 N&gt; X &lt;130 E&gt;] or
	 * $[&lt;80 S&gt; X &lt;130 W&gt;].
	 * 
	 * @param rawText The string which contains the GPS address.
	 * @return a GCoord-object with the GPS-coordinates specified in rawText.
	 */
	public static GCoor parseGCoorFromString(String rawText) {
		GCoor coord = null;

		// Each direction letter must come before its number, so "[N 48.5 W 122.6]" gives 48.5,
		// -122.6. The greedy leading .* makes the match start at the last '[' from which the rest
		// still fits.
		String pattern = ".*\\[.*?([NnSsWwEe]).*?(-?\\d+(?:\\.\\d+)?).*?([NnSsWwEe]).*?(-?\\d+(?:\\.\\d+)?).*?]";
		Pattern patternObj = Pattern.compile(pattern);
		Matcher matchedPattern = patternObj.matcher(rawText);
		Application.D4("parseGCoor:", String.format("MatchingA: '%s'", rawText));
		if (matchedPattern.find()) {

			char firstChar = matchedPattern.group(1) != null ? matchedPattern.group(1).toUpperCase().charAt(0) : ' ';
			String lat = matchedPattern.group(2);
			char secondChar = (matchedPattern.group(3).toUpperCase() + " ").charAt(0);
			String lon = matchedPattern.group(4);

			coord = new GCoor();
			// A leading N or S means the first number is latitude; a leading E or W swaps the
			// order.
			switch (firstChar) {
			case 'N':
			case 'S':
				coord.latitude = Double.parseDouble(lat);
				coord.longitude = Double.parseDouble(lon);
				// Signs are flipped only for positive values, so "S -33" stays -33 instead of
				// turning positive.
				if (firstChar == 'S' && coord.latitude > 0)
					coord.latitude = -coord.latitude;
				if (secondChar == 'W' && coord.longitude > 0)
					coord.longitude = -coord.longitude;
				break;
			case 'E':
			case 'W':
				coord.longitude = Double.parseDouble(lat);
				coord.latitude = Double.parseDouble(lon);
				if (secondChar == 'S' && coord.latitude > 0)
					coord.latitude = -coord.latitude;
				if (firstChar == 'W' && coord.longitude > 0)
					coord.longitude = -coord.longitude;
				break;
			default:
				break;
			}
			Application.D4("parseGCoor:", String.format("Match found A: '%c' '%c' '%f' '%f'", firstChar, secondChar,
					coord.latitude, coord.longitude));
		}
		else {
			// fall back to two plain numbers inside brackets
			pattern = ".*\\[.*?(-?\\d+(?:\\.\\d+)?).*?(-?\\d+(?:\\.\\d+)?).*?]";
			// No sign is inferred here and the first number is latitude, so "GPS[48.5,-122.6]"
			// gives 48.5, -122.6.
			patternObj = Pattern.compile(pattern);
			matchedPattern = patternObj.matcher(rawText);
			Application.D4("parseGCoor:", String.format("MatchingB: '%s'", rawText));
			if (matchedPattern.find()) {
				coord = new GCoor();
				coord.latitude = Double.parseDouble(matchedPattern.group(1));
				coord.longitude = Double.parseDouble(matchedPattern.group(2));
				Application.D4("parseGCoor:",
						String.format("Match found B: '%f' '%f' ", coord.latitude, coord.longitude));
			}
		}
		// null when neither pattern matches.
		return coord;
	}

	/**
	 * Decomposes a GPS query string with coordinates given as latitude and longitude separated by a comma,
	 * each optionally followed by a direction letter.
	 * <p>
	 * Examples: "123.45678 S, -12.3456", "-12.345,-123.456E", "46.7892, 12.1234N".
	 * 
	 * @param inputText string containing the query text including gps coordinates
	 * @return a geo coordinate, or {@code null} if none could be parsed
	 */
	public static GCoor parseGoogleCoordsFromString(String inputText) {
		GCoor coord;

		// Looking for coordinates like 123.45678 S, -12.3456 and/or 46.7892, 12.1234N
		String pattern = "([-+\\d\\. ]+)([NnSs]?) *, *([-+\\d\\. ]+)([EeWw]?)";
		Pattern patternObj = Pattern.compile(pattern);
		Matcher matchedPattern = patternObj.matcher(inputText);

		if (!matchedPattern.find()) {
			// No match found
			return null;
		}
		else {
			// Number groups also take spaces, so "123.45678 S, -12.3456" gives group 1 "123.45678
			// ", which becomes -123.45678 after the S below.
			Double lat = parseDegree(matchedPattern.group(1));
			Double lon = parseDegree(matchedPattern.group(3));
			
			// Whole numbers without a decimal point parse to NaN, so "46, 12" yields null.
			if (lat.isNaN() || lon.isNaN()) {
				// no parsable numbers in coordinates
				return null;
			}
			
			// The optional letter groups match the empty string rather than giving null. A letter
			// only negates a positive value, and an N after the longitude, as in "12.1234N", is
			// not captured by group 4.
			if (lat > 0 && matchedPattern.group(2).toUpperCase().equals("S")) {
				lat = -lat;
			} 
			if (lon > 0 && matchedPattern.group(4).toUpperCase().equals("W")) {
				lon = -lon;
			} 

			coord = new GCoor();
			coord.latitude = lat;
			coord.longitude = lon;
			return coord;
		}
	}

	/**
	 * Parses a degree string into a double.
	 * The string may contain degrees, minutes, seconds or any combination of these.
	 * <p>
	 * Examples of input string formats:  "-12.345678", "-12 34.5670", "12 34 56.789", ".12345 ".
	 * Possible leading non-numeric characters will be ignored: " bbb-12.345678".
	 * 
	 * @param input string representing degrees, minutes, seconds
	 * @return double parsed out of input string as number in decimal degrees
	 */
	public static Double parseDegree(String input) {
		Matcher matchedPattern;
		String pattern;
		// NaN marks "not yet parsed"; each pattern below runs only while no earlier one succeeded.
		Double ret = Double.NaN;
		
		if (ret.isNaN()) {
			// degrees, minutes and seconds: 12 34 56.78
			pattern = "^[^-\\d.]*(-?) *([\\d]+) +([\\d]+) +(\\d*\\.\\d*) *$";
			matchedPattern = Pattern.compile(pattern).matcher(input);
			if (matchedPattern.find()) {
				try {
					Double degree = Double.parseDouble(matchedPattern.group(2));
					Double minute = Double.parseDouble(matchedPattern.group(3));
					Double second = matchedPattern.group(4).equals(".") ? 0 : Double.parseDouble(matchedPattern.group(4));
					ret = degree + minute/60 + second/3600;
					// The minus applies to the whole sum: "-12 30." gives -12.5.
					if (matchedPattern.group(1).equals("-")) {
						ret = -ret;
					}
				} 
				catch (NumberFormatException e) {}
			}
		}
		
		if (ret.isNaN()) {
			// only degrees and minutes
			pattern = "^[^-\\d.]*(-?) *([\\d]+) +(\\d*\\.\\d*) *$";
			matchedPattern = Pattern.compile(pattern).matcher(input);
			if (matchedPattern.find()) {
				try {
					Double degree = Double.parseDouble(matchedPattern.group(2));
					Double minute = matchedPattern.group(3).equals(".") ? 0 : Double.parseDouble(matchedPattern.group(3));
					ret = degree + minute/60;
					if (matchedPattern.group(1).equals("-")) {
						ret = -ret;
					}
				} 
				catch (NumberFormatException e) {}
			}
		}
		
		if (ret.isNaN()) {
			// degree with decimal fraction only
			pattern = " *(-?) *([\\d]*)\\.([\\d]*) *$";
			matchedPattern = Pattern.compile(pattern).matcher(input);
			if (matchedPattern.find()) {
				try {
					String fixedUpInput = "";
					fixedUpInput = matchedPattern.group(1).equals("-") ? "-" : "";
					fixedUpInput += matchedPattern.group(2).equals("") ? "" : matchedPattern.group(2);
					fixedUpInput += ".";
					fixedUpInput += matchedPattern.group(3).equals("") ? "" : matchedPattern.group(3);
					// A bare "." or "-." cannot be parsed and leaves NaN.
					ret = Double.parseDouble(fixedUpInput);
				} 
				catch (NumberFormatException e) {}
			}
		}

		return ret;
	}
	
	/**
	 * Determines whether the giving string is relevant. This means if it is not empty and is
	 * not equal to the string " x ", which indicates emptyness.
	 * 
	 * @param currentText The string which should be checked.
	 * @return Is it at least partially relevant?
	 */
	public static boolean isRelevantCoord(String currentText) {
		// A null argument throws NullPointerException. " x " is what two empty parts joined by the
		// separator look like.
		return currentText.length() > 0 && !currentText.equals(" x ");
	}

	/**
	 * Returns a GPS position for a given address, provided that the address could be located. Tries the address
	 * decoder with the whole address and with the part before "GPS[...]", then falls back to
	 * {@link GPSUtils#parseGCoorFromString(String)}.
	 * 
	 * @param address The address for which the position should be found.
	 * @return The position if it could be retrieved, {@code null} otherwise.
	 */
	public static GCoor getPositionFromAddress(String address) {
		GCoor position = null;
		try {
			// googleAddressDecoder returns null, so the result comes from parseGCoorFromString
			// below.
			position = googleAddressDecoder(address);
			if (position == null ) {
				final int idx;
				// Well maybe in GPS[...] format
				idx = address.indexOf("GPS[");
				if (idx != -1) {
					// Retries with the text before the marker only.
					position = googleAddressDecoder(address.substring(0, idx));
				}
			}
		}
		catch (IOException e) {
			Application.D2("iGO", e.getMessage(), e);
		}
		if (position == null) {
			position = parseGCoorFromString(address);			
		}
		return position;
	}
	
	/**
	 * Address lookup; no lookup is available, so this always returns {@code null}.
	 */
	private static GCoor googleAddressDecoder(String address) throws IOException {
		return null;
	}
}
