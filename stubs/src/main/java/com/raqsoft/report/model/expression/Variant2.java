// Stand-in for the report engine: value helpers.
package com.raqsoft.report.model.expression;

public class Variant2 {
	public static Object getValue(Object value) {
		return value;
	}

	public static String toString(Object value) {
		return value == null ? null : value.toString();
	}
}
