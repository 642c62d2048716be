// Stand-in for the report engine: a data set config; this base one runs SQL.
package com.raqsoft.report.usermodel;

import com.quatafen.common.DBSession;
import com.quatafen.common.RQException;
import com.quatafen.dm.DBObject;
import com.raqsoft.report.dataset.DataSet;

import java.sql.Connection;

public class DataSetConfig {
	private String name, dataSourceName, sql;
	private boolean cacheData;
	private String[] colTitles;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public void setSQL(String sql) {
		this.sql = sql;
	}

	public boolean getCacheData() {
		return cacheData;
	}

	public void setCacheData(boolean cacheData) {
		this.cacheData = cacheData;
	}

	public String[] getColTitles() {
		return colTitles;
	}

	public void setColTitles(String[] colTitles) {
		this.colTitles = colTitles;
	}

	/** Runs the SQL on a connection from the Context's factory of the data source name. */
	public DataSet createDataSet(Context ctx) {
		IConnectionFactory factory = ctx.getConnectionFactory(dataSourceName);
		if (factory == null) {
			throw new RQException("no data source " + dataSourceName + " for data set " + name);
		}
		try (Connection conn = factory.getConnection()) {
			return new DataSet(name, new DBObject(new DBSession(conn, null)).query(sql));
		} catch (Exception e) {
			throw new RQException("data set " + name + ": " + e.getMessage(), e);
		}
	}
}
