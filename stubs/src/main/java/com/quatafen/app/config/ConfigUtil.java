// Stand-in for the script engine's config loader. The config is a java.util.Properties XML file:
// autoConnect (comma list) and db.NAME.driver|url|user|password.
package com.quatafen.app.config;

import com.quatafen.common.DBConfig;
import com.quatafen.dm.Env;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ConfigUtil {
	public static String getLanguageSuffix() {
		return "";
	}

	/** path under main, unless path is absolute or there is no main. */
	public static String getPath(String main, String path) {
		if (main == null || main.isEmpty() || new File(path).isAbsolute()) {
			return path;
		}
		return new File(main, path).getPath();
	}

	/** Reads the config; with setEnv each database's session factory is registered in Env. */
	public static RaqsoftConfig load(InputStream in, boolean setEnv) throws Exception {
		Properties p = new Properties();
		p.loadFromXML(in);
		for (String key : p.stringPropertyNames()) {
			if (setEnv && key.startsWith("db.") && key.endsWith(".url")) {
				String db = key.substring(0, key.length() - 4);
				String name = db.substring(3);
				Env.setDBSessionFactory(name, new DBConfig(name, p.getProperty(db + ".driver"), p.getProperty(key),
						p.getProperty(db + ".user"), p.getProperty(db + ".password")));
			}
		}
		List<String> list = new ArrayList<String>();
		for (String name : p.getProperty("autoConnect", "").split(",")) {
			if (!name.trim().isEmpty()) {
				list.add(name.trim());
			}
		}
		return new RaqsoftConfig(list);
	}
}
