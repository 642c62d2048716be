// Stand-in for the script engine's file object: a local file by path.
package com.quatafen.dm;

import com.quatafen.common.RQException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileObject {
	private String fileName;

	public FileObject(String fileName) {
		this.fileName = fileName;
	}

	/** charset, opt and ctx are taken for the caller's form and not used. */
	public FileObject(String fileName, String charset, String opt, Context ctx) {
		this(fileName);
	}

	public String getFileName() {
		return fileName;
	}

	public InputStream getInputStream() {
		try {
			return new FileInputStream(fileName);
		} catch (IOException e) {
			throw new RQException("File not found: " + fileName, e);
		}
	}

	public String toString() {
		return new File(fileName).getAbsolutePath();
	}
}
