// Stand-in for the script engine's database config; it also serves as the database's session
// factory, opening a JDBC connection per session.
package com.quatafen.common;

import java.sql.DriverManager;

public class DBConfig implements ISessionFactory {
	private String name, driver, url, user, password;

	public DBConfig(String name, String driver, String url, String user, String password) {
		this.name = name;
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public DBSession getSession() throws Exception {
		if (driver != null && !driver.isEmpty()) {
			Class.forName(driver);
		}
		return new DBSession(DriverManager.getConnection(url, user, password), this);
	}

	public String getName() {
		return name;
	}

	public String getDriver() {
		return driver;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public int getDBType() {
		return 0;
	}

	public boolean getNeedTranContent() {
		return false;
	}

	public String getDBCharset() {
		return null;
	}

	public String getClientCharset() {
		return null;
	}

	public boolean getNeedTranSentence() {
		return false;
	}

	public boolean isUseSchema() {
		return false;
	}

	public boolean isCaseSentence() {
		return false;
	}

	public String getExtend() {
		return null;
	}

	public boolean isAddTilde() {
		return false;
	}
}
