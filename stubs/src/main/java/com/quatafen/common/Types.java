// Stand-in for the script engine's data types and text conversion.
package com.quatafen.common;

import java.math.BigDecimal;

public class Types {
	public static final byte DT_DEFAULT = 0;
	public static final byte DT_INT = 1;
	public static final byte DT_LONG = 2;
	public static final byte DT_DOUBLE = 3;
	public static final byte DT_DECIMAL = 4;
	public static final byte DT_STRING = 5;
	public static final byte DT_BOOLEAN = 6;
	public static final byte DT_DATE = 7;

	/** Converts text to the given type; DT_DEFAULT takes the narrowest number, a boolean or the text. */
	public static Object getProperData(byte type, String s) {
		if (s == null) {
			return null;
		}
		String t = s.trim();
		switch (type) {
		case DT_INT:
			return Integer.valueOf(t);
		case DT_LONG:
			return Long.valueOf(t);
		case DT_DOUBLE:
			return Double.valueOf(t);
		case DT_DECIMAL:
			return new BigDecimal(t);
		case DT_STRING:
			return s;
		case DT_BOOLEAN:
			return Boolean.valueOf(t);
		case DT_DATE:
			return java.sql.Date.valueOf(t);
		default:
			if (t.equals("true") || t.equals("false")) {
				return Boolean.valueOf(t);
			}
			try {
				if (t.contains(".")) {
					return Double.valueOf(t);
				}
				long v = Long.parseLong(t);
				return v == (int) v ? (Object) (int) v : (Object) v;
			} catch (NumberFormatException e) {
				return s;
			}
		}
	}
}
