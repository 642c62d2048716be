// Stand-in for the report engine: a data source's definition.
package com.raqsoft.report.ide.base;

import com.raqsoft.report.usermodel.DataSourceConfig;

public class DataSourceDefine {
	String name, driver, url, user, password;

	/** config is taken for the caller's form. */
	public DataSourceDefine(DataSourceConfig config) {
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUser(String user) {
		this.user = user;
	}

	/** The password as PwdUtils.encrypt gives it. */
	public void setPassword(String password) {
		this.password = password;
	}

	// The settings below are taken for the caller's form.

	public void setUseSchema(boolean useSchema) {
	}

	public void setCaseSentence(boolean caseSentence) {
	}

	public void setExtend(String extend) {
	}

	public void setDSType(byte dsType) {
	}

	public void setIsAddTilde(boolean addTilde) {
	}

	public void setAutoCommit(boolean autoCommit) {
	}
}
