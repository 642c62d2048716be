// Stand-in for the script engine's environment: the registered session factories.
package com.quatafen.dm;

import com.quatafen.common.ISessionFactory;

import java.util.LinkedHashMap;
import java.util.Map;

public class Env {
	private static Map<String, ISessionFactory> factories = new LinkedHashMap<String, ISessionFactory>();

	public static Map<String, ISessionFactory> getDBSessionFactories() {
		return factories;
	}

	public static ISessionFactory getDBSessionFactory(String name) {
		return factories.get(name);
	}

	public static void setDBSessionFactory(String name, ISessionFactory factory) {
		factories.put(name, factory);
	}
}
