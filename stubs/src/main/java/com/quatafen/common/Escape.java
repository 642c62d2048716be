// Stand-in for the script engine's string escaping.
package com.quatafen.common;

public class Escape {
	/** Quotes the text as an expression string literal, escaping \ and ". */
	public static String addEscAndQuote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
