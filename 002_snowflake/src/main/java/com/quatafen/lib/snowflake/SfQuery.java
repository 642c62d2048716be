/*
 * Runs SQL text through a static Snowpark session stored by setSession, and copies the collected
 * rows into a Table whose columns take the schema's names. isSQL decides by the first keyword
 * whether the text is SQL.
 */
package com.quatafen.lib.snowflake;

import com.quatafen.dm.Context;
import com.quatafen.dm.Table;
import com.quatafen.expression.Function;
import com.snowflake.snowpark_java.DataFrame;
import com.snowflake.snowpark_java.Row;
import com.snowflake.snowpark_java.Session;

import java.util.regex.Pattern;

/**
 * Function Squery(sql): runs the SQL through the Snowflake session.
 */
public class SfQuery extends Function {
	private static Session m_session;
	/**
	 * The keyword must be followed by whitespace and case is ignored, so "Select 1" matches, while
	 * "selection" or a lone "select" does not.
	 */
	private static final Pattern SQL = Pattern.compile(
			"^\\s*(select|with|insert|update|delete|merge|create|drop|alter|truncate|show|describe|desc|use)\\s",
			Pattern.CASE_INSENSITIVE);

	public static void setSession(Session session) {
		m_session = session;
	}

	static Session getSession() {
		return m_session;
	}

	/*
	 * 是否以SQL语句关键字开头
	 */
	public static boolean isSQL(String text) {
		return SQL.matcher(text).find();
	}

	public Object calculate(Object[] args, Context ctx) {
		DataFrame df = m_session.sql((String) args[0]);
		Table tbl = new Table(df.schema().names());
		// collect loads every row into memory before the Table is filled.
		for (Row r : df.collect()) {
			tbl.newLast(r.toList().toArray());
		}
		return tbl;
	}
}
