// Stand-in for the Snowflake service (a local host for the handlers), not the real service:
// reads "@stage/path" from a local stage folder.
package com.snowflake.snowpark_java;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class LocalFileOperation extends FileOperation {
	private final String stageDir;

	LocalFileOperation(String stageDir) {
		super(null);
		this.stageDir = stageDir;
	}

	@Override
	public InputStream downloadStream(String stageLocation, boolean decompress) {
		try {
			return new FileInputStream(new File(stageDir, stageLocation.substring(1)));
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
