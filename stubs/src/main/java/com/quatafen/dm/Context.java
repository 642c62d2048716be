// Stand-in for the script engine's context: parameters, sessions and session factories.
package com.quatafen.dm;

import com.quatafen.common.DBSession;
import com.quatafen.common.ISessionFactory;

import java.util.LinkedHashMap;
import java.util.Map;

public class Context {
	private Map<String, Object> params = new LinkedHashMap<String, Object>();
	private Map<String, ISessionFactory> factories = new LinkedHashMap<String, ISessionFactory>();
	private Map<String, DBSession> sessions = new LinkedHashMap<String, DBSession>();

	/** Contexts here are top-level. */
	public Context getParent() {
		return null;
	}

	public boolean hasParam(String name) {
		return params.containsKey(name);
	}

	public Object getParamValue(String name) {
		return params.get(name);
	}

	public void setParamValue(String name, Object value) {
		params.put(name, value);
	}

	public void setDBSessionFactory(String name, ISessionFactory factory) {
		factories.put(name, factory);
	}

	public Map<String, ISessionFactory> getDBSessionFactoryMap() {
		return factories;
	}

	public void setDBSession(String name, DBSession session) {
		sessions.put(name, session);
	}

	public Map<String, DBSession> getDBSessionMap() {
		return sessions;
	}
}
