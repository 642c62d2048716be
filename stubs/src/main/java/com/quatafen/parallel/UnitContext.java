// Stand-in for the script engine's node context: config files under start.home/config.
package com.quatafen.parallel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UnitContext {
	public static InputStream getUnitInputStream(String name) throws IOException {
		return new FileInputStream(System.getProperty("start.home") + "/config/" + name);
	}
}
