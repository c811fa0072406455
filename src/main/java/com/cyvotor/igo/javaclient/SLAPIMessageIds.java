/*
 * Turns SLAPI message ids into names for log lines: ids with their own case get a fixed name, and
 * the rest fall into range buckets or UNKNOWN.
 */
package com.cyvotor.igo.javaclient;

/** Readable names of the SLAPI message ids, for the log. */
public final class SLAPIMessageIds {

	public static final int REGISTER_CLIENT = 1;
	public static final int REMOVE_CLIENT = 3;
	/**
	 * SLAPIService also uses this id as the what of the button answer it sends to a client.
	 */
	public static final int MESSAGE_BOX = 220;

	private SLAPIMessageIds() {
	}

	public static String MessageName(int id) {
		switch (id) {
		case REGISTER_CLIENT: return "REGISTER_CLIENT";
		case REMOVE_CLIENT: return "REMOVE_CLIENT";
		case 201: return "NAME_ADDRESS(201)";
		case 202: return "POSITION_NAME(202)";
		case 203: return "ADDRESS(203)";
		case 204: return "PATH(204)";
		case 205: return "PLAN_ADDRESS(205)";
		case 206: return "PLAN_POSITION(206)";
		case 207: return "MARKER(207)";
		case 208: return "ADDRESS(208)";
		case 209: return "NOT_IMPLEMENTED(209)";
		case 211: return "ORDER_ADDRESS(211)";
		case 212: return "ORDER_POSITION(212)";
		case 213: return "ZOOM_POSITION(213)";
		case MESSAGE_BOX: return "MESSAGE_BOX(220)";
		// Ids without a case: 100 to 123 are commands, while 210, 214 to 219 and 221 are byte
		// messages; for example, 215 gives "BYTES(215)" and 150 gives "UNKNOWN(150)".
		default:
			if (id >= 100 && id <= 123) {
				return "COMMAND(" + id + ")";
			}
			if (id == 210 || (id >= 214 && id <= 219) || id == 221) {
				return "BYTES(" + id + ")";
			}
			return "UNKNOWN(" + id + ")";
		}
	}
}
