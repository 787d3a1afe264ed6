/*
 * Turns an SLAPI message id into a log label of name and number.
 */
package com.cyvotor.igo.javaclient;

/**
 * Names of the SLAPI message ids, for SLAPIService's log lines.
 */
public final class SLAPIMessageIds {
	private SLAPIMessageIds() {}

	/**
	 * Named ids win over the ranges: 220 gives "MESSAGE_BOX(220)", 150 "SIMPLE_COMMAND(150)", 250
	 * "COMPLEX_COMMAND(250)" and 5 "MESSAGE(5)".
	 */
	public static String MessageName(int id) {
		String name;
		switch (id) {
		case 1: name = "REGISTER_CLIENT"; break;
		case 2: name = "SERVER_HELLO"; break;
		case 3: name = "UNREGISTER_CLIENT"; break;
		case 4: name = "SERVER_BYE"; break;
		case 220: name = "MESSAGE_BOX"; break;
		case 322: name = "ROUTE_POINTS"; break;
		case 323: name = "ASR_MESSAGE"; break;
		case 326: name = "MESSAGE_BOX_PRESSED"; break;
		default:
			name = (id >= 100 && id < 200) ? "SIMPLE_COMMAND" : (id >= 200 && id < 300) ? "COMPLEX_COMMAND" : "MESSAGE";
			break;
		}
		return name + "(" + id + ")";
	}
}
