// Stand-in for the report engine: a data source's settings.
package com.raqsoft.report.usermodel;

public class DataSourceConfig {
	protected DataSourceConfig() {
	}

	/** The settings are taken for the caller's form. */
	public DataSourceConfig(int dbType, boolean needTranContent, String dbCharset, String clientCharset,
			boolean needTranSentence) {
	}

	public boolean isAutoCommit() {
		return true;
	}
}
