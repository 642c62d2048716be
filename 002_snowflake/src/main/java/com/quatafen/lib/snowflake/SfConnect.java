/*
 * Sconnect() returns a DBObject over the JDBC connection held in a static field. Every call and
 * every context share that one connection, so setConnection must be called before any script uses
 * the function.
 */
package com.quatafen.lib.snowflake;

import com.quatafen.common.DBSession;
import com.quatafen.dm.Context;
import com.quatafen.dm.DBObject;
import com.quatafen.expression.Function;

import java.sql.Connection;

/**
 * Function Sconnect(): a database object on the Snowflake session's connection.
 */
public class SfConnect extends Function {
	private static Connection m_conn;

	public static void setConnection(Connection conn) {
		m_conn = conn;
	}

	public Object calculate(Object[] args, Context ctx) {
		return new DBObject(new DBSession(m_conn, null));
	}
}
