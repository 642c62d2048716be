/*
 * Runs a script, a script file or SQL text inside a Snowpark session and returns the result as a
 * Snowpark DataFrame. Each run call binds the session to SfQuery, builds the script context once
 * through initEnv, and passes the expression, plus any arguments taken from a Variant, to process.
 * process answers SQL, dir and du requests directly; otherwise it builds an argument sequence for
 * ExcelApi.executeExcel. The returned Table, Sequence or single value is converted by
 * convertFromTable, convertFromSequence or outputValue. These conversions share the m_fields and
 * m_list fields, and convertFieldType reads m_fields, so a caller must set them before calling it.
 */
package com.quatafen.lib.snowflake;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.quatafen.app.config.ConfigUtil;
import com.quatafen.app.config.RaqsoftConfig;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.FunctionLib;
import com.quatafen.parallel.UnitContext;
import com.quatafen.util.DatabaseUtil;
import com.snowflake.snowpark_java.DataFrame;
import com.snowflake.snowpark_java.Row;
import com.snowflake.snowpark_java.Session;
import com.snowflake.snowpark_java.types.DataTypes;
import com.snowflake.snowpark_java.types.StructField;
import com.snowflake.snowpark_java.types.StructType;
import com.snowflake.snowpark_java.types.Variant;

import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Run the script.
 * 
 */
public class PlusProcedure {

	/**
	 * Field names of the result being converted; convertFromTable and convertFromSequence set them
	 * before convertFieldType reads them by column index.
	 */
	private String[] m_fields;
	/**
	 * Rows built for the DataFrame; each conversion reuses this list and clears it before filling
	 * it.
	 */
	private List<Row> m_list = new ArrayList<Row>();

	/**
	 * When true, initEnv reads the configuration from a fixed local install directory instead of
	 * the classpath resource.
	 */
	private boolean bLocal = false; // Run locally.
	private Context m_context;

	public static Logger logger = LoggerFactory.getLogger(PlusProcedure.class);

	/**
	 * Run the script.
	 * 
	 * @param session
	 *            Session
	 * @param exp
	 *            exp
	 * @return DataFrame
	 */
	public DataFrame run(Session session, String exp) {
		SfQuery.setSession(session);
		this.initEnv(session.jdbcConnection());
		return this.process(session, exp, null);
	}

	/**
	 * Run the script.
	 * 
	 * @param session
	 *            Session
	 * @param exp
	 *            expr
	 * @param val
	 *            Variant
	 * @return DataFrame
	 */
	public DataFrame run(Session session, String exp, Variant val) {
		SfQuery.setSession(session);
		this.initEnv(session.jdbcConnection());

		// The Variant is unpacked into plain objects, which process passes on as script arguments
		// or substitutes into the ? marks of an Squery.
		Object[] objs = ScDataType.convertData(val, false);
		return this.process(session, exp, objs);
	}

	private void initEnv(Connection conn) {
		try {
			// Later runs reuse the context and the database connections it already holds.
			if (m_context != null) {
				return;
			}
			m_context = new Context();
			InputStream stream = null;
			if (bLocal == false) {
				String resourceName = "/config/raqsoftConfig.xml";
				// Input stream for loading configuration.
				Class<?> cls = Class.forName("com.snowflake.snowpark_java.DataFrame");
				// The absolute resource name is resolved through the class loader of Snowpark's
				// DataFrame class.
				stream = cls.getResourceAsStream(resourceName);
			} else {
				System.setProperty("start.home", "D:/Program Files/raqsoft/esProc");
				stream = UnitContext.getUnitInputStream("raqsoftConfig.xml");
			}
			RaqsoftConfig config;
			try {
				config = ConfigUtil.load(stream, true);
			} finally {
				// The stream is closed even when loading the configuration fails.
				stream.close();
			}

			// Connect the database.
			DatabaseUtil.connectAutoDBs(m_context, config.getAutoConnectList());
			// The session's JDBC connection is handed to SfConnect before the Sfile, Squery and
			// Sconnect functions are registered for scripts.
			SfConnect.setConnection(conn);
			FunctionLib.addFunction("Sfile", "com.quatafen.lib.snowflake.SfFile");
			FunctionLib.addFunction("Squery", "com.quatafen.lib.snowflake.SfQuery");
			FunctionLib.addFunction("Sconnect", "com.quatafen.lib.snowflake.SfConnect");
			try {
				// Custom functions are optional; a failure while loading them is ignored and
				// leaves the context in place.
				FunctionLib.loadCustomFunctions("splfunctions.properties");
			} catch (Exception e) {
			}
		} catch (Exception e) {
			ScDataType.logger.info("initEnv error:: " + e);
			m_context = null; // the next run tries again
		}
	}

	/**
	 * Process the script.
	 * 
	 * @param session
	 *            Session
	 * @param exp
	 *            expr
	 * @return DataFrame
	 */
	public DataFrame process(Session session, String exp, Object vs[]) {
		Object o = null;
		int nRunIndex = 0;
		String s = null;
		Sequence argArr = new Sequence();
		try {
			{
				// Holds one ",? " per argument, e.g. two arguments give ",? ,? ", and is appended
				// to a call(...) expression so each argument is passed by position.
				String placeholders = "";
				if (vs != null && vs.length > 0) {
					for (Object ob : vs) {
						placeholders += (",? ");
					}
				}

				// An @ or http path names a remote file. A script file is called with the
				// placeholders, e.g. "@a.spl" with one argument becomes =call(Sfile("@a.spl"),? );
				// any other file is only opened through Sfile.
				if (exp.startsWith("@") || exp.startsWith("http")) {
					if (exp.endsWith(".dfx") || exp.endsWith(".spl") || exp.endsWith(".splx")) {
						s = String.format("=call(Sfile(\"%s\")" + placeholders + ")", exp);
					} else
						s = String.format("=Sfile(\"%s\")", exp);

					argArr.add(s);
					doParam(vs, placeholders, argArr);
				} else if (exp.startsWith("=")) {
					String sql = exp.substring(1);
					// Plain SQL goes straight to Snowflake and skips the script engine; a null
					// DataFrame is reported through testPrint.
					if (SfQuery.isSQL(sql) == true) {
						DataFrame df = session.sql(sql);
						if (df != null) {
							return df;
						}

						return ImUtils.testPrint(session, 106, sql, exp);
					} else if (sql.startsWith("dir")) {
						// The quotes around the path inside dir(...) are stripped, so dir("/tmp")
						// lists /tmp.
						Pattern pat = Pattern.compile("dir\\((.*)\\)");
						Matcher m = pat.matcher(sql);
						if (m.find()) {
							String path = m.group(1);
							path = path.replaceAll("\"", "");
							Table t = ImUtils.listFiles(path);
							return convertFromTable(session, t);
						}
					} else if (sql.startsWith("du")) {
						// du(...) is handled the same way and returns the disk space for the
						// stripped path.
						Pattern pat = Pattern.compile("du\\((.*)\\)");
						Matcher m = pat.matcher(sql);
						if (m.find()) {
							String path = m.group(1);
							path = path.replaceAll("\"", "");
							Table t = ImUtils.getDiskSpace(path);
							return convertFromTable(session, t);
						}
					} else if (exp.startsWith("=Squery")) {
						// Each ? in the Squery text is replaced in turn by one argument. Strings
						// are wrapped in escaped quotes and passed through quoteReplacement, so $
						// and backslashes in a value are not read as group references by
						// replaceFirst.
						if (vs != null && vs.length > 0) {
							for (int i = 0; i < vs.length; i++) {
								ScDataType.logger.info(vs[i] + "; type=" + vs[i].getClass().getName());
								if (vs[i] instanceof String) {
									vs[i] = "\\\"" + Matcher.quoteReplacement(vs[i].toString()) + "\\\"";
									sql = sql.replaceFirst("\\?", vs[i].toString());
								} else {
									sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(ScDataType.object2String(vs[i])));
								}
							}
						}
						argArr.add("=" + sql);
					} else if (!sql.startsWith("s3test")) {
						// Text that ends with a script extension is called with the placeholders;
						// text that only contains one is opened via Sfile. Any other text runs as
						// given, keeping its leading =.
						if (exp.contains(".dfx") || exp.contains(".spl") || exp.contains(".splx")) {
							if (exp.endsWith(".dfx") == false && exp.endsWith(".spl") == false
									&& exp.endsWith(".splx") == false)
								s = String.format("=Sfile(\"%s\")", sql);
							else {
								s = String.format("=call(\"%s\"" + placeholders + ")", sql);
							}
						} else {
							s = exp;
						}

						argArr.add(s);
						doParam(vs, placeholders, argArr);
					}
				}

				// Sequence positions start at 1.
				for (int i = 1; i <= argArr.length(); i++) {
					System.out.println("argc idx=  " + i + ": " + argArr.get(i));
					ScDataType.logger.info("argc idx=  " + i + ": " + argArr.get(i));
				}

				// The context initEnv prepared holds the auto-connected databases.
				o = ExcelApi.executeExcel(argArr, m_context != null ? m_context : new Context());
				if (o != null) {
					ScDataType.logger.info("result=" + o + "; type=" + o.getClass().getName());
					// Table is tested before Sequence because a Table is also a Sequence, as
					// convertFieldType's parameter shows, and it needs the typed-column
					// conversion.
					if (o instanceof Table) {
						return convertFromTable(session, (Table) o);
					} else if (o instanceof Sequence) {
						return convertFromSequence(session, (Sequence) o);
					}
					return outputValue(session, o);
				}
				nRunIndex = 4;

				// A null result yields a testPrint message rather than an empty DataFrame.
				return ImUtils.testPrint(session, 121, s, "result is null.");
			}
		} catch (Exception e) {
			String ss = "catch=" + e;
			if (nRunIndex == 2)
				ss = "Run " + exp + "; error: " + e;
			logger.error("process:: " + e);
			return ImUtils.testPrint(session, 122, s, ss);
		}
	}

	/**
	 * Appends the arguments after the script expression. With placeholders, each argument becomes
	 * its own entry matching one ?. placeholders is empty only when vs has no elements, so that
	 * branch adds one empty Sequence.
	 */
	private void doParam(Object[] vs, String placeholders, Sequence argArr) {
		if (vs == null) {
		} else {
			Sequence sub = null;
			if (placeholders.isEmpty()) {
				sub = new Sequence();
				for (Object ob : vs) {
					sub.add(ob);
				}
				argArr.add(sub);
				return;
			} else {
				for (Object ob : vs) {
					argArr.add(ob);
				}
				return;
			}
		}
	}

	/**
	 * Parses a JSON array string into its elements, e.g. [1,"a"] gives {1,"a"}. Null input, JSON
	 * that is not an array, or a parse error give null.
	 */
	public Object[] getParameter(String s) {
		Object[] ret = null;
		try {
			if (s == null)
				return null;
			Object o = JSON.parse(s);
			if (o instanceof JSONArray) {
				JSONArray ary = (JSONArray) o;
				int size = ary.size();
				ret = new Object[size];
				for (int i = 0; i < size; i++) {
					ret[i] = ary.get(i);
				}
				return ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Wraps a result in a one-column "value" DataFrame. A FileObject becomes two rows (the file
	 * name, then its string form), and an Object[] becomes one row per element.
	 */
	private DataFrame outputValue(Session session, Object val) {
		StructType schema = StructType.create(new StructField("value", DataTypes.StringType));
		Row rows[] = new Row[1];
		if (val instanceof String)
			rows[0] = Row.create(String.format("%s", val.toString()));
		else if (val instanceof FileObject) {
			FileObject fo = (FileObject) val;
			rows = new Row[2];
			rows[0] = Row.create(fo.getFileName());
			rows[1] = Row.create(fo.toString());
		} else if (val instanceof Object[]) {
			int idx = 0;
			Object[] objs = (Object[]) val;
			rows = new Row[objs.length];
			for (Object o : objs) {
				rows[idx++] = Row.create(o);
			}
		} else
			rows[0] = Row.create(val);
		return session.createDataFrame(rows, schema);
	}

	private DataFrame convertFromTable(Session session, Table tbl) {
		try {
			StructType schema = null;
			DataStruct ds = tbl.dataStruct();
			m_fields = ds.getFieldNames();
			StructField[] structFields = null;
			int nColSize = ds.getFieldCount();
			// An empty table has no values to inspect, so each column is typed from the sample
			// string "a".
			if (tbl.length() <= 0) {
				structFields = new StructField[nColSize];
				for (int i = 0; i < nColSize; i++) {
					structFields[i] = ScDataType.getStructField(m_fields[i], "a");
				}
				schema = StructType.create(structFields);
			} else {
				structFields = convertFieldType(tbl);
				schema = StructType.create(structFields);
			}
			m_list.clear();
			Object o = null;
			for (int i = 1; i <= tbl.length(); i++) {
				BaseRecord r = (BaseRecord) tbl.get(i);
				int colSize = r.getFieldCount();
				Object rvs[] = r.getFieldValues();
				for (int j = 0; j < colSize; j++) {
					o = r.getFieldValue(j);
					// Integers in a column inferred as double are widened to match the schema.
					// Sequences become Variant arrays, and Object[] values are joined with a
					// leading comma, e.g. {1,null} becomes ",1,null".
					if (structFields[j].dataType() == DataTypes.DoubleType) {
						if (o instanceof Integer)
							rvs[j] = ((Integer) o).doubleValue();
					} else if (o instanceof Sequence)
						rvs[j] = new Variant(((Sequence) o).getMems().toArray());
					else if (o instanceof Object[]) {
						String tmp = "";
						Object[] os = (Object[]) o;
						for (Object oo : os) {
							if (oo == null)
								tmp += (",null");
							else
								tmp += ("," + oo.toString());
						}
						rvs[j] = tmp;
					}
				}
				m_list.add(Row.create(rvs));
			}

			Row[] rows = m_list.toArray(new Row[m_list.size()]);
			return session.createDataFrame(rows, schema);
		} catch (Exception e) {
			e.printStackTrace();
			// Failures are rethrown as RQException, which process catches and reports.
			throw new RQException("convertFromTable:: " + e, e);
		}
	}

	/**
	 * Infers one StructField per column from at most the first 500 records. The first record types
	 * every column; columns whose value is null or Integer 0 stay pending, and each later record
	 * retypes a pending column from its first other value. For example, first values (null, 5)
	 * followed by (2.5, 7) type the first column from 2.5. Scanning stops once nothing is pending.
	 */
	private StructField[] convertFieldType(Sequence tbl) {
		StructField[] structFields = null;
		int nColSize = tbl.dataStruct().getFieldCount();
		int nCount = tbl.length();
		if (nCount > 500)
			nCount = 500; // Check 500 items only.
		structFields = new StructField[nColSize];

		List<Integer> list = new ArrayList<Integer>();
		Object item = null;
		for (int i = 0; i < nCount; i++) {
			BaseRecord r = (BaseRecord) tbl.get(i + 1);
			if (list.size() > 0) {
				int k = 0;
				// Walking the pending list backwards lets remove(idx) drop entries without
				// shifting the ones still to visit.
				for (int idx = list.size() - 1; idx >= 0; idx--) {
					k = list.get(idx);
					item = r.getFieldValue(k);
					// equals(0) matches only an Integer zero, not 0L or 0.0.
					if (item == null || item.equals(0)) {
						continue;
					}
					list.remove(idx);
					structFields[k] = ScDataType.getStructField(m_fields[k], item);

					if (list.size() == 0)
						break;
				}
			} else {
				for (int j = 0; j < nColSize; j++) {
					item = r.getFieldValue(j);
					if (item == null || item.equals(0)) {
						list.add(j);
					}
					structFields[j] = ScDataType.getStructField(m_fields[j], item);
				}
			}

			if (list.size() == 0)
				break;
		}
		return structFields;
	}

	private DataFrame convertFromSequence(Session session, Sequence tbl) throws Exception {
		m_list.clear();
		StructType schema = null;
		StructField[] structFields = null;
		DataStruct ds = tbl.dataStruct();
		// Without a data structure the members are plain values, written as strings into a single
		// Value column, with nulls kept.
		if (ds == null) { // DataStruct is null.
			m_fields = new String[] { "Value" };
			structFields = new StructField[1];
			structFields[0] = ScDataType.getStructField(m_fields[0], "a");
		} else {
			m_fields = ds.getFieldNames();
			int nColSize = ds.getFieldCount();
			if (tbl.length() <= 0) {
				structFields = new StructField[nColSize];
				for (int i = 0; i < nColSize; i++) {
					structFields[i] = ScDataType.getStructField(m_fields[i], "a");
				}
			} else {
				structFields = convertFieldType(tbl);
			}
		}

		schema = StructType.create(structFields);
		if (ds == null) { // DataStruct is null.
			Object r;
			for (int i = 1; i <= tbl.length(); i++) {
				r = tbl.get(i);
				m_list.add(Row.create(r == null ? null : r.toString()));
			}
		} else {
			// Record values are used as they are, without the numeric and array conversions that
			// convertFromTable applies.
			for (int i = 1; i <= tbl.length(); i++) {
				BaseRecord r = (BaseRecord) tbl.get(i);
				m_list.add(Row.create(r.getFieldValues()));
			}
		}

		Row[] rows = m_list.toArray(new Row[m_list.size()]);
		return session.createDataFrame(rows, schema);
	}

}
