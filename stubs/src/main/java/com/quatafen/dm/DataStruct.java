// Stand-in for the script engine's record structure: the field names.
package com.quatafen.dm;

import java.util.Arrays;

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

	public int getFieldIndex(String name) {
		return Arrays.asList(fields).indexOf(name);
	}
}
