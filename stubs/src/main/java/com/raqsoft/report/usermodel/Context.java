// Stand-in for the report engine: a calculation's parameters, data sets and connections.
package com.raqsoft.report.usermodel;

import com.raqsoft.report.dataset.DataSet;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Context {
	private Map<String, Object> params = new LinkedHashMap<String, Object>();
	private Map<String, DataSet> dataSets = new LinkedHashMap<String, DataSet>();
	private Map<String, IConnectionFactory> factories = new HashMap<String, IConnectionFactory>();

	/** No main directory: paths are as given. */
	public static String getMainDir() {
		return null;
	}

	public Map<String, Object> getParamMap(boolean create) {
		return params;
	}

	public void setParamValue(String name, Object value) {
		params.put(name, value);
	}

	/** A script engine Context holding these parameters. */
	public com.quatafen.dm.Context getScriptContext() {
		com.quatafen.dm.Context ctx = new com.quatafen.dm.Context();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			ctx.setParamValue(e.getKey(), e.getValue());
		}
		return ctx;
	}

	public Map<String, DataSet> getDataSetMap(boolean create) {
		return dataSets;
	}

	public void setDataSet(String name, DataSet dataSet) {
		dataSets.put(name, dataSet);
	}

	/** Taken for the caller's form: connections come from the factory. */
	public void setDataSourceConfig(String name, DataSourceConfig config) {
	}

	public void setConnectionFactory(String name, IConnectionFactory factory) {
		factories.put(name, factory);
	}

	public IConnectionFactory getConnectionFactory(String name) {
		return factories.get(name);
	}
}
