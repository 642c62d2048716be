// Stand-in for the Snowflake service (a local host for the handlers), not the real service:
// a Session backed by one H2 JDBC connection and a local stage folder.
package com.snowflake.snowpark_java;

import com.snowflake.snowpark_java.types.StructType;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class LocalSession extends Session {
	private final Connection conn;
	private final String stageDir;

	public LocalSession(String jdbcUrl, String stageDir) {
		super(null);
		try {
			conn = DriverManager.getConnection(jdbcUrl, "sa", "");
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		this.stageDir = stageDir;
	}

	@Override
	public DataFrame sql(String query) {
		return new LocalDataFrame(conn, query);
	}

	@Override
	public DataFrame createDataFrame(Row[] rows, StructType schema) {
		return new LocalDataFrame(rows, schema);
	}

	@Override
	public Connection jdbcConnection() {
		return conn;
	}

	@Override
	public FileOperation file() {
		return new LocalFileOperation(stageDir);
	}
}
