// Stand-in for the Snowflake service (a local host for the handlers), not the real service:
// a DataFrame that is either fixed rows or an SQL query run on H2 when collected.
package com.snowflake.snowpark_java;

import com.snowflake.snowpark_java.types.DataType;
import com.snowflake.snowpark_java.types.DataTypes;
import com.snowflake.snowpark_java.types.StructField;
import com.snowflake.snowpark_java.types.StructType;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class LocalDataFrame extends DataFrame {
	private Connection conn;
	private String query;
	private Row[] rows;
	private StructType schema;

	LocalDataFrame(Connection conn, String query) {
		super(null);
		this.conn = conn;
		this.query = query;
	}

	LocalDataFrame(Row[] rows, StructType schema) {
		super(null);
		this.rows = rows;
		this.schema = schema;
	}

	/**
	 * Snowpark's schema() gets the columns without fetching rows; here a query-backed frame runs
	 * the whole query to learn them.
	 */
	@Override
	public StructType schema() {
		if (schema == null) {
			run();
		}
		return schema;
	}

	@Override
	public Row[] collect() {
		if (query != null) {
			run();
		}
		return rows;
	}

	/**
	 * Snowpark's show() prints only the first 10 rows, as a boxed table; this prints every row,
	 * tab-separated, under the column names.
	 */
	@Override
	public void show() {
		System.out.println(String.join("\t", schema().names()));
		for (Row row : collect()) {
			List<String> line = new ArrayList<>();
			for (int i = 0; i < row.size(); i++) {
				line.add(String.valueOf(row.get(i)));
			}
			System.out.println(String.join("\t", line));
		}
	}

	private void run() {
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
			ResultSetMetaData md = rs.getMetaData();
			int n = md.getColumnCount();
			StructField[] fields = new StructField[n];
			for (int i = 1; i <= n; i++) {
				fields[i - 1] = new StructField(md.getColumnLabel(i), type(md, i));
			}
			List<Row> list = new ArrayList<>();
			while (rs.next()) {
				Object[] values = new Object[n];
				for (int i = 1; i <= n; i++) {
					values[i - 1] = rs.getObject(i);
				}
				list.add(Row.create(values));
			}
			schema = StructType.create(fields);
			rows = list.toArray(new Row[0]);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	private static DataType type(ResultSetMetaData md, int i) throws SQLException {
		switch (md.getColumnType(i)) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return DataTypes.IntegerType;
		case Types.BIGINT:
			return DataTypes.LongType;
		case Types.DECIMAL:
		case Types.NUMERIC:
			return DataTypes.createDecimalType(md.getPrecision(i), md.getScale(i));
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return DataTypes.DoubleType;
		case Types.BOOLEAN:
			return DataTypes.BooleanType;
		default:
			return DataTypes.StringType;
		}
	}
}
