// Stand-in for the script engine's record: field values over a DataStruct.
package com.quatafen.dm;

public abstract class BaseRecord {
	protected DataStruct ds;
	protected Object[] values;

	protected BaseRecord(DataStruct ds, Object[] values) {
		this.ds = ds;
		this.values = values;
	}

	public DataStruct dataStruct() {
		return ds;
	}

	public int getFieldCount() {
		return values.length;
	}

	public Object[] getFieldValues() {
		return values;
	}

	public Object getFieldValue(int i) {
		return values[i];
	}

	public String toString() {
		return java.util.Arrays.toString(values);
	}
}
