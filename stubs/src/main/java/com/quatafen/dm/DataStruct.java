// Stand-in for the script engine's record structure: the field names.
package com.quatafen.dm;

public class DataStruct {
	private String[] fields;

	public DataStruct(String[] fields) {
		this.fields = fields;
	}

	public String[] getFieldNames() {
		return fields;
	}

	public int getFieldCount() {
		return fields.length;
	}
}
