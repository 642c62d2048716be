// Stand-in for the script engine's function registry: names mapped to Function classes.
package com.quatafen.expression;

import com.quatafen.common.RQException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FunctionLib {
	private static Map<String, String> functions = new HashMap<String, String>();

	public static void addFunction(String name, String className) {
		functions.put(name, className);
	}

	/** Registers each name=class entry of a properties file on the class path. */
	public static void loadCustomFunctions(String fileName) throws Exception {
		InputStream in = FunctionLib.class.getClassLoader().getResourceAsStream(fileName);
		if (in == null) {
			throw new RQException(fileName + " not found");
		}
		Properties p = new Properties();
		try {
			p.load(in);
		} finally {
			in.close();
		}
		for (String name : p.stringPropertyNames()) {
			addFunction(name, p.getProperty(name).trim());
		}
	}

	/** A new instance of the function registered under name, or null. */
	public static Function newFunction(String name) {
		String cls = functions.get(name);
		if (cls == null) {
			return null;
		}
		try {
			return (Function) Class.forName(cls).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new RQException("function " + name + ": " + e, e);
		}
	}
}
