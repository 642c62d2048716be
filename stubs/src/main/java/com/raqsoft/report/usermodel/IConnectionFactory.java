// Stand-in for the report engine: a source of database connections.
package com.raqsoft.report.usermodel;

import java.sql.Connection;

public interface IConnectionFactory {
	Connection getConnection() throws Exception;
}
