// Stand-in for the script engine's logger: writes to System.err.
package com.quatafen.common;

public class Logger {
	public static void error(Object msg) {
		System.err.println("[ERROR] " + msg);
	}

	public static void warning(Object msg) {
		System.err.println("[WARN] " + msg);
	}

	public static void warn(Object msg) {
		warning(msg);
	}
}
