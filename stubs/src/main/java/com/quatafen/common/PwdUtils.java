// Stand-in for the script engine's password coding: Base64, so a data source can decode it.
package com.quatafen.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PwdUtils {
	public static String encrypt(String pwd) {
		return pwd == null ? null : Base64.getEncoder().encodeToString(pwd.getBytes(StandardCharsets.UTF_8));
	}

	public static String decrypt(String pwd) {
		return pwd == null ? null : new String(Base64.getDecoder().decode(pwd), StandardCharsets.UTF_8);
	}
}
