package com.quatafen.lib.snowflake;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.expression.Function;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Function Sfile(path): a file object on a local copy of a stage file ("@stage/path") or of a
 * URL ("http...").
 */
public class SfFile extends Function {

	public Object calculate(Object[] args, Context ctx) {
		String path = (String) args[0];
		try {
			InputStream in = path.startsWith("@") ? SfQuery.getSession().file().downloadStream(path, false)
					: new URL(path).openStream();
			Path local = Files.createTempDirectory("sfile").resolve(path.substring(path.lastIndexOf('/') + 1));
			try (InputStream is = in) {
				Files.copy(is, local);
			}
			local.toFile().deleteOnExit();
			return new FileObject(local.toString());
		} catch (Exception e) {
			throw new RQException("Sfile " + path + ": " + e.getMessage(), e);
		}
	}
}
