// Stand-in for the report engine: a parameter; type 0 is supplied, type 1 computed from its value.
package com.raqsoft.report.usermodel;

public class Param {
	private String paramName, value;
	private byte paramType, dataType;

	public Param(String paramName, byte paramType, byte dataType, String value) {
		this.paramName = paramName;
		this.paramType = paramType;
		this.dataType = dataType;
		this.value = value;
	}

	public String getParamName() {
		return paramName;
	}

	public byte getParamType() {
		return paramType;
	}

	/** One of the Types.DT_* constants. */
	public byte getDataType() {
		return dataType;
	}

	public String getValue() {
		return value;
	}
}
