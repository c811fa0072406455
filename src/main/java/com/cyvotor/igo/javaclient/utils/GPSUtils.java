/*
 * Converts coordinates between several text forms and the GCoor type. normalizeGPSCoords turns "[N
 * lat° x E lon°]" into a plain "lat,lon" pair, and normalizeGPSFormatted and encodeGPSCoord wrap
 * such pairs as GPS[...]. parseGPS and decodeGPSCoord read that tag back. parseGCoorFromString and
 * parseGoogleCoordsFromString accept looser forms, and the latter converts degree notation through
 * parseDegree. S and W make values negative, and all methods are static with no shared state.
 */
package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GPSUtils {
	
	private final static String logname = "GPSUtils"; //$NON-NLS-1$
	
	 /**
	  * Creates a string containing two double numbers separated by a comma.
	  * The numbers represent latitude and longitude, read from a string of the
	  * form "[N lat° x E lon°]". S and W make the values negative.
	  * @param crappystring the original coordinates string
	  * @return the cleaned coordinates string, or the original one if it can not be parsed
	  */
	public static String normalizeGPSCoords (String crappystring) {
		String [] locationcomps = crappystring.split(" x "); //$NON-NLS-1$
		// lat vs. lon
		if (locationcomps.length != 2)
			return crappystring;
		
		double latitude = 0;
		String [] latcomps = locationcomps[0].split(" ");       //$NON-NLS-1$
		if (latcomps.length != 2)
			return crappystring;
		try {
			// Trace "[N 47.5° x E 19.04°]": the split gives "[N" and "47.5°"; dropping the first
			// character leaves "N", and dropping the last leaves "47.5".
			latcomps[0] = latcomps[0].substring(1);
			latcomps[1] = latcomps[1].substring(0,latcomps[1].length()-1);
			latitude = Double.parseDouble (latcomps[1]);
		} catch (NumberFormatException nfex) { 
			DebugLogger.D4 (logname, latcomps[1] + " represents no double value"); //$NON-NLS-1$
			return crappystring;
		}
		if (latcomps [0].equalsIgnoreCase("S")) //$NON-NLS-1$
			latitude = -latitude;
		
		double longitude = 0;
		String [] longcomps = locationcomps[1].split(" ");      //$NON-NLS-1$
		if (longcomps.length != 2)
			return crappystring;
		try {
			// The longitude token still carries the closing bracket, so two characters go:
			// "19.04°]" becomes "19.04", and the result is "47.5,19.04".
			longcomps[1] = longcomps[1].substring(0,longcomps[1].length()-2);
			longitude = Double.parseDouble (longcomps[1]);
		} catch (NumberFormatException nfex) {
			DebugLogger.D4 (logname, longcomps[1] + " represents no double value"); //$NON-NLS-1$
			return crappystring;
		}
		if (longcomps [0].equalsIgnoreCase("W")) //$NON-NLS-1$
			longitude = -longitude;
		
		return "" + latitude + "," + longitude;              //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Mode 1 gives the bare pair; any other mode wraps it as GPS[...], and unparseable input ends
	 * up inside the tag unchanged.
	 */
	public static String normalizeGPSFormatted (String crappystring, int mode) {
		if (mode == 1)
			return normalizeGPSCoords (crappystring);
		else
			return "GPS["+ normalizeGPSCoords(crappystring) +"]";  //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * A GCoor at 47.5, 19.04 becomes "GPS[47.5,19.04]", the form decodeGPSCoord reads back.
	 */
	public static String encodeGPSCoord(GCoor position) {
		return "GPS["+ position.latitude + "," +position.longitude + "]";  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	/**
	 * Always returns a new GCoor; without a GPS[ tag or exactly two comma tokens its fields stay
	 * as constructed, and a non-numeric token lets NumberFormatException escape.
	 */
	public static GCoor decodeGPSCoord(String crappystring) {
		String coord_txt = parseGPS(crappystring);
		GCoor coord = new GCoor();
		if (coord_txt != null) {
			String coord_tokens[] = coord_txt.split(",");  //$NON-NLS-1$
			if (coord_tokens.length == 2) {
				coord.latitude = Double.parseDouble(coord_tokens[0]);
				coord.longitude = Double.parseDouble(coord_tokens[1]);
			}
		}
		return coord;
	}
	
	/**
	 * The offset 4 skips "GPS["; the text runs to the next ], or to the end if none follows, so
	 * "Home GPS[1.5,2.5] x" gives "1.5,2.5".
	 */
	public static String parseGPS(String instr) {
		String result;
		int i = instr.indexOf("GPS["); //$NON-NLS-1$
		if (i != -1) { //found
			result = instr.substring(i+4);
			int l = result.indexOf(']');
			if (l != -1) {
				result = result.substring(0, l);
			}
		} else {
			result = null;
		}
		return result;
	}
	
	/**
	 * The first pattern wants two hemisphere letters inside brackets, each followed by a number,
	 * and the first letter decides the order. So "[E 19.04 N 47.5]" gives longitude 19.04 and
	 * latitude 47.5. S and W negate only positive values, so "[S -33.9 E 18.4]" keeps -33.9.
	 */
	public static GCoor parseGCoorFromString(String inputString) {
		
		//Matching the strings:
		Pattern regex = Pattern.compile(".*\\[.*?([NnSsWwEe]).*?(-?\\d+(?:\\.\\d+)?).*?([NnSsWwEe]).*?(-?\\d+(?:\\.\\d+)?).*?]"); //$NON-NLS-1$
		Matcher matcherA = regex.matcher(inputString);
		DebugLogger.D4("parseGCoor:", String.format("MatchingA: '%s'", inputString)); //$NON-NLS-1$ //$NON-NLS-2$
		GCoor coord;
		if (matcherA.find()) {
			String s = matcherA.group(1);
			if (s == null) {
				s = " "; //$NON-NLS-1$
			} else {
				s = s.toUpperCase(Locale.US);
			}
			char firstLetter = s.charAt(0);
			s = matcherA.group(3);
			s = s.toUpperCase(Locale.US) + " "; //$NON-NLS-1$
			char secondLetter = s.charAt(0);
			String firstValue = matcherA.group(2);
			String secondValue = matcherA.group(4);
			coord = new GCoor();
			if ((firstLetter == 'N') || (firstLetter == 'S')) {
				coord.latitude = Double.parseDouble(firstValue);
				coord.longitude = Double.parseDouble(secondValue);
				if ((firstLetter == 'S') && (coord.latitude > 0)) {
					coord.latitude = -coord.latitude;
				}
				if ((secondLetter == 'W') && (coord.longitude > 0)) {
					coord.longitude = -coord.longitude;
				}
			} else if ((firstLetter == 'W') || (firstLetter == 'E')) {
				coord.longitude = Double.parseDouble(firstValue);
				coord.latitude = Double.parseDouble(secondValue);
				if ((secondLetter == 'S') && (coord.latitude > 0)) {
					coord.latitude = -coord.latitude;
				}
				if ((firstLetter == 'W') && (coord.longitude > 0)) {
					coord.longitude = -coord.longitude;
				}
			}
			DebugLogger.D4("parseGCoor:", String.format("Match found A: '%c' '%c' '%f' '%f'", firstLetter, secondLetter, coord.latitude, coord.longitude)); //$NON-NLS-1$ //$NON-NLS-2$ 
		} else {
			//Matching the strings:
			regex = Pattern.compile(".*\\[.*?(-?\\d+(?:\\.\\d+)?).*?(-?\\d+(?:\\.\\d+)?).*?]"); //$NON-NLS-1$
			Matcher matcherB = regex.matcher(inputString);
			
			DebugLogger.D4("parseGCoor:", String.format("MatchingB: '%s'", inputString)); //$NON-NLS-1$ //$NON-NLS-2$
			if (matcherB.find()) {
				coord = new GCoor();
				String firstValue = matcherB.group(1);
				String secondValue = matcherB.group(2);
				coord.latitude = Double.parseDouble(firstValue);
				coord.longitude = Double.parseDouble(secondValue);
				DebugLogger.D4("parseGCoor:", String.format("Match found B: '%f' '%f' ", coord.latitude, coord.longitude)); //$NON-NLS-1$ //$NON-NLS-2$ 
			} else {
				coord = null;
			}
		}
		return coord;			
	}
	
	/**
	 * Matches input such as "47 30 .N, 19 2 24.0E"; parseDegree turns the two runs into 47.5 and
	 * 19.04, and null is returned if either is NaN or nothing matches.
	 */
	public static GCoor parseGoogleCoordsFromString(String inputString) {
		GCoor resultCoord;
		//Matching the strings:
		Pattern regex = Pattern.compile("([-+\\d\\. ]+)([NnSs]?) *, *([-+\\d\\. ]+)([EeWw]?)"); //$NON-NLS-1$
		Matcher matcherA = regex.matcher(inputString);

		if (matcherA.find()) {
			Double lat = parseDegree(matcherA.group(1));
			Double lng = parseDegree(matcherA.group(3));
			if (lat.isNaN()) return null;
			if (lng.isNaN()) return null;

			// An absent letter leaves an empty group, so no flip happens; a negative value is
			// never flipped.
			if (lat > 0 && matcherA.group(2).toUpperCase(Locale.US).equals("S")) lat = -lat; //$NON-NLS-1$
			if (lng > 0 && matcherA.group(4).toUpperCase(Locale.US).equals("W")) lng = -lng; //$NON-NLS-1$
			
			resultCoord = new GCoor();
			resultCoord.latitude = lat;
			resultCoord.longitude = lng;
		} else {
			resultCoord = null;
		}
		return resultCoord;		
	}
	
	/**
	 * Tries degrees-minutes-seconds, then degrees with decimal minutes, then a plain decimal, each
	 * only while the result is still NaN. The last field must contain a dot, and a lone "." counts
	 * as zero, so "47 30 ." gives 47.5 and "47 30.5" gives 47.508333.
	 */
	public static Double parseDegree(String inputString) {
		Double output = Double.NaN ;
		Pattern regex;
		Matcher matcher;
		
		if (output.isNaN()) {
			regex = Pattern.compile("^[^-\\d.]*(-?) *([\\d]+) +([\\d]+) +(\\d*\\.\\d*) *$"); //$NON-NLS-1$
			matcher = regex.matcher(inputString);
			if (matcher.find()) {
				try {
					Double degrees = Double.parseDouble(matcher.group(2));
					Double minutes = Double.parseDouble(matcher.group(3));
					Double seconds = (matcher.group(4).equals(".")) ? 0 : Double.parseDouble(matcher.group(4)); //$NON-NLS-1$
					output = degrees + minutes / 60 + seconds / 3600;
					if (matcher.group(1).equals("-")) { //$NON-NLS-1$
						output = -output;
					}
				} catch (NumberFormatException nfex) { }
			}
		}
		
		if (output.isNaN()) {
			regex = Pattern.compile("^[^-\\d.]*(-?) *([\\d]+) +(\\d*\\.\\d*) *$"); //$NON-NLS-1$
			matcher = regex.matcher(inputString);
			if (matcher.find()) {
				try {
					Double degrees = Double.parseDouble(matcher.group(2));
					Double minutes = (matcher.group(3).equals(".")) ? 0 : Double.parseDouble(matcher.group(3)); //$NON-NLS-1$
					output = degrees + minutes / 60;
					if (matcher.group(1).equals("-")) { //$NON-NLS-1$
						output = -output;
					}
				} catch (NumberFormatException nfex) { }
			}
		}

		if (output.isNaN()) {
			// Not anchored at the start, so only the trailing number counts; "47", having no dot,
			// fails all three forms and stays NaN.
			regex = Pattern.compile(" *(-?) *([\\d]*)\\.([\\d]*) *$"); //$NON-NLS-1$
			matcher = regex.matcher(inputString);
			if (matcher.find()) {
				try {
					String number=""; //$NON-NLS-1$
					if (matcher.group(1).equals("-")) { //$NON-NLS-1$
						number = "-"; //$NON-NLS-1$
					}
					if (!matcher.group(2).equals("")) { //$NON-NLS-1$
						number += matcher.group(2);
					}
					number += "."; //$NON-NLS-1$
					if (!matcher.group(3).equals("")) { //$NON-NLS-1$
						number += matcher.group(3);
					}
					output = Double.parseDouble(number);
				} catch (NumberFormatException nfex) { }
			}
		}

		return output;
	}
	
	/**
	 * False for an empty string or exactly " x ", the separator normalizeGPSCoords splits on; null
	 * throws NullPointerException.
	 */
	public static boolean isRelevantCoord (String crappyLocation) {
		return (crappyLocation.length() > 0) && (!crappyLocation.equals(" x ")); //$NON-NLS-1$
	}
	
	/* Gets the position for an address string, falling back to the GPS[...] part of it. */ 
	public static GCoor getPositionFromAddress(String address) {
		GCoor position = null;
		try {
			position = googleAddressDecoder(address);
			if (position == null) {
				// search for the "GPS[" 
				int index = address.indexOf("GPS["); //$NON-NLS-1$
				if (index != -1) {
					// try to decode only the part before GPS[...
					position = googleAddressDecoder(address.substring(0, index));
				}
			}	
		} catch (IOException e) {
			DebugLogger.D2("iGO", e.getMessage(), e); //$NON-NLS-1$
		}
		// Otherwise the whole address, GPS tag included, goes to parseGCoorFromString, which may
		// still return null.
		return position == null ? parseGCoorFromString(address) : position;
	}
	
	private static GCoor googleAddressDecoder(String address) throws IOException {
		return null;
	}
}
