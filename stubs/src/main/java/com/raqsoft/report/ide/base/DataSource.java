// Stand-in for the report engine: a data source opening JDBC connections.
package com.raqsoft.report.ide.base;

import com.quatafen.common.PwdUtils;
import com.raqsoft.report.usermodel.DataSourceConfig;
import com.raqsoft.report.usermodel.IConnectionFactory;

import java.sql.Connection;
import java.sql.DriverManager;

public class DataSource extends DataSourceConfig implements IConnectionFactory {
	private DataSourceDefine define;

	public DataSource(DataSourceDefine define) {
		this.define = define;
	}

	public String getName() {
		return define.name;
	}

	public Connection getConnection() throws Exception {
		if (define.driver != null && !define.driver.isEmpty()) {
			Class.forName(define.driver);
		}
		return DriverManager.getConnection(define.url, define.user, PwdUtils.decrypt(define.password));
	}
}
