// Stand-in for the report engine: a data set's rows.
package com.raqsoft.report.dataset;

import com.quatafen.common.RQException;
import com.quatafen.common.Types;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DataSet {
	private String name;
	private String[] titles;
	private List<Object[]> rows = new ArrayList<Object[]>();

	/** A column's type, one of the Types.DT_* constants. */
	public static class ColInfo {
		private byte dataType;

		public ColInfo(byte dataType) {
			this.dataType = dataType;
		}

		public byte getDataType() {
			return dataType;
		}
	}

	public DataSet(String name, Sequence records) {
		this.name = name;
		titles = records.dataStruct() == null ? new String[0] : records.dataStruct().getFieldNames();
		for (Object m : records.getMems()) {
			rows.add(((BaseRecord) m).getFieldValues());
		}
	}

	private static byte typeOf(Object v) {
		return v instanceof Integer ? Types.DT_INT : v instanceof Long ? Types.DT_LONG
				: v instanceof Double ? Types.DT_DOUBLE : v instanceof BigDecimal ? Types.DT_DECIMAL
				: v instanceof String ? Types.DT_STRING : v instanceof Boolean ? Types.DT_BOOLEAN
				: v instanceof java.sql.Date ? Types.DT_DATE : Types.DT_DEFAULT;
	}

	public void setDataSetName(String name) {
		this.name = name;
	}

	public String[] getTitles() {
		return titles;
	}

	public int getColCount() {
		return titles.length;
	}

	/** The type of the column's value in the first record. */
	public ColInfo getColInfo(int c) {
		return new ColInfo(typeOf(rows.isEmpty() ? null : rows.get(0)[c]));
	}

	public int getRowCount() {
		return rows.size();
	}

	/** Row r (1-based), its values by column from 0. */
	public Object[] getRowData(int r) {
		return rows.get(r - 1);
	}

	/** The column of that title, matched ignoring case. */
	public int getColIndex(String title) {
		for (int c = 0; c < titles.length; c++) {
			if (titles[c].equalsIgnoreCase(title)) {
				return c;
			}
		}
		throw new RQException("no field " + title + " in data set " + name);
	}
}
