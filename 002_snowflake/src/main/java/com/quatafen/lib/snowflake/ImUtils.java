/*
 * Static, stateless helpers that the handlers call to shape results. Results go back either as a
 * one-row Snowpark DataFrame of code, expression and message, or as script-engine Tables
 * describing a folder or a disk. There is also a byte reader for 40-bit big-endian numbers.
 */
package com.quatafen.lib.snowflake;

import com.quatafen.dm.Table;
import com.snowflake.snowpark_java.DataFrame;
import com.snowflake.snowpark_java.Row;
import com.snowflake.snowpark_java.Session;
import com.snowflake.snowpark_java.types.DataTypes;
import com.snowflake.snowpark_java.types.StructField;
import com.snowflake.snowpark_java.types.StructType;

import java.io.File;
import java.sql.Timestamp;
import java.util.Arrays;

/**
 * Helpers for the handlers: result messages, folder listings and disk space.
 */
public class ImUtils {

	/*
	 * 返回代码、表达式与信息
	 */
	public static DataFrame testPrint(Session session, int code, String exp, String msg) {
		// The field order must match the argument order of Row.create below.
		StructType schema = StructType.create(new StructField("code", DataTypes.IntegerType),
				new StructField("expression", DataTypes.StringType), new StructField("message", DataTypes.StringType));
		return session.createDataFrame(new Row[] { Row.create(code, exp, msg) }, schema);
	}

	/*
	 * 目录下的文件列表
	 */
	public static Table listFiles(String path) {
		Table tbl = new Table(new String[] { "name", "size", "lastModified", "isDir" });
		// listFiles gives null for a missing path or a non-directory, which leaves an empty table
		// with the four columns.
		File[] files = new File(path).listFiles();
		if (files != null) {
			// Sorting by File's natural path order makes the listing order stable between calls.
			Arrays.sort(files);
			for (File f : files) {
				tbl.newLast(new Object[] { f.getName(), f.length(), new Timestamp(f.lastModified()), f.isDirectory() });
			}
		}
		return tbl;
	}

	/*
	 * 磁盘空间
	 */
	public static Table getDiskSpace(String path) {
		File f = new File(path);
		Table tbl = new Table(new String[] { "path", "total", "free", "usable" });
		tbl.newLast(new Object[] { f.getAbsolutePath(), f.getTotalSpace(), f.getFreeSpace(), f.getUsableSpace() });
		return tbl;
	}

	/*
	 * 从pos起的5字节(高位在前)
	 */
	public static long readLong40(byte[] buf, int pos) {
		long v = 0;
		for (int i = 0; i < 5; i++) {
			// Masking with 0xFF stops sign extension. Five bytes fill only 40 bits, so the result
			// is never negative; for example, 00 00 00 01 FF gives 511.
			v = (v << 8) | (buf[pos + i] & 0xFF);
		}
		return v;
	}
}
