// Stand-in for the report engine: a data set kept as text in its config.
package com.raqsoft.report.usermodel;

import com.quatafen.common.Types;
import com.quatafen.dm.Table;
import com.raqsoft.report.dataset.DataSet;

public class BuiltinDataSetConfig extends DataSetConfig {
	private String[] colNames;
	private byte[] colTypes;
	private String[][] values;

	public void setColNames(String[] colNames) {
		this.colNames = colNames;
	}

	public void setColTypes(byte[] colTypes) {
		this.colTypes = colTypes;
	}

	public void setValues(String[][] values) {
		this.values = values;
	}

	/** The rows, each value converted from its text by its column's type. */
	public DataSet createDataSet(Context ctx) {
		Table table = new Table(colNames);
		for (String[] row : values) {
			Object[] data = new Object[row.length];
			for (int c = 0; c < row.length; c++) {
				data[c] = Types.getProperData(colTypes[c], row[c]);
			}
			table.newLast(data);
		}
		return new DataSet(getName(), table);
	}
}
