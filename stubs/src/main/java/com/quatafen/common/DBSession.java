// Stand-in for the script engine's database session: a JDBC connection and its config.
package com.quatafen.common;

import java.sql.Connection;

public class DBSession {
	private Connection conn;
	private Object info;

	public DBSession(Connection conn, Object info) {
		this.conn = conn;
		this.info = info;
	}

	public Connection getSession() {
		return conn;
	}

	public Object getInfo() {
		return info;
	}
}
