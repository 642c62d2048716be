// Stand-in for the script engine's table: a sequence of records sharing one DataStruct.
package com.quatafen.dm;

public class Table extends Sequence {
	private DataStruct ds;

	public Table(String[] fields) {
		ds = new DataStruct(fields);
	}

	public DataStruct dataStruct() {
		return ds;
	}

	/** Appends a record; missing values are null. */
	public Record newLast(Object[] values) {
		Object[] vs = new Object[ds.getFieldCount()];
		System.arraycopy(values, 0, vs, 0, Math.min(values.length, vs.length));
		Record r = new Record(ds, vs);
		mems.add(r);
		return r;
	}
}
