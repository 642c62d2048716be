// Stand-in for the script engine's record.
package com.quatafen.dm;

public class Record extends BaseRecord {
	public Record(DataStruct ds, Object[] values) {
		super(ds, values);
	}
}
