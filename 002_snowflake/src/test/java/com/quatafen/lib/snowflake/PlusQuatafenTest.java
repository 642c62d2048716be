/*
 * Checks PlusQuatafen's calculate and calculateTable by comparing the JSON text of the Variant
 * they return. Among the cases are arrays or maps passed as separate parameters, which come back
 * as rows.
 */
package com.quatafen.lib.snowflake;

import static org.junit.Assert.assertEquals;

import com.snowflake.snowpark_java.types.Variant;

import java.util.Collections;

import org.junit.Test;

public class PlusQuatafenTest {
	private static Object[] a(Object... vs) {
		return vs;
	}

	private static String calc(String exp, Object... params) {
		return new PlusQuatafen().calculate(exp, new Variant(params)).asJsonString();
	}

	@Test
	public void calculateEvaluatesExpressionsWithArguments() {
		assertEquals(3, new PlusQuatafen().calculate("=1+2").asInt());
		assertEquals("7", calc("=?+?", 3, 4));
		assertEquals("6", calc("=?.sum()", 1, 2, 3));
		assertEquals("\"abc\"", calc("=?", "abc"));
		// An empty expression returns a message instead of a value.
		assertEquals("\"regex is null.\"", new PlusQuatafen().calculate("").asJsonString());
	}

	@Test
	public void calculateBuildsTablesFromArrays() {
		// Each array parameter is read as a column, so {1,2} and {3,4} come back as the rows [1,3]
		// and [2,4].
		assertEquals("[[1,3],[2,4]]", calc("=?", a(1, 2), a(3, 4)));
		assertEquals("[[1,\"a\"],[2,\"b\"]]", calc("=?", a(1, "a"), a(2, "b")));
		assertEquals("[[null,3],[2,4]]", calc("=?", a(null, 2), a(3, 4)));
		// A string before each array names that column, and the names do not appear in the JSON.
		assertEquals("[[1,3],[2,4]]", calc("=?", "a", a(1, 2), "b", a(3, 4)));
		// A map's values supply the column, so two one-key maps give the rows [1] and [2].
		assertEquals("[[1],[2]]", calc("=?", Collections.singletonMap("a", 1), Collections.singletonMap("a", 2)));
	}

	@Test
	public void calculateTableGivesRowsOfNamedColumns() {
		Variant v = new PlusQuatafen().calculateTable("=?", new Variant(a("a", a(1, 2), "b", a(3, 4))));
		assertEquals("[[1,3],[2,4]]", v.asJsonString());
	}

	@Test
	public void failingExpressionGivesNoResult() {
		// A syntax error gives the text "no result".
		assertEquals("no result", new PlusQuatafen().calculate("=1+", new Variant(a(1))).asString());
	}
}
