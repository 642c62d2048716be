// Stand-in for the script engine's context: parameters, sessions and session factories.
package com.quatafen.dm;

import com.quatafen.common.DBSession;
import com.quatafen.common.ISessionFactory;

import java.util.LinkedHashMap;
import java.util.Map;

public class Context {
	private Context parent;
	private Map<String, Object> params = new LinkedHashMap<String, Object>();
	private Map<String, ISessionFactory> factories = new LinkedHashMap<String, ISessionFactory>();
	private Map<String, DBSession> sessions = new LinkedHashMap<String, DBSession>();

	public Context() {
	}

	public Context(Context parent) {
		this.parent = parent;
	}

	public Context getParent() {
		return parent;
	}

	public boolean hasParam(String name) {
		return params.containsKey(name) || (parent != null && parent.hasParam(name));
	}

	public Object getParamValue(String name) {
		return params.containsKey(name) || parent == null ? params.get(name) : parent.getParamValue(name);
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

	public DBSession getDBSession(String name) {
		return sessions.get(name);
	}

	public Map<String, DBSession> getDBSessionMap() {
		return sessions;
	}
}
