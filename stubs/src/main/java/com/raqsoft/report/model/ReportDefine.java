// Stand-in for the report engine: a report definition.
package com.raqsoft.report.model;

import com.raqsoft.report.model.engine.ExtCellSet;
import com.raqsoft.report.usermodel.DataSetMetaData;
import com.raqsoft.report.usermodel.ParamMetaData;

public class ReportDefine extends ExtCellSet {
	private ParamMetaData paramMetaData;
	private DataSetMetaData dataSetMetaData;

	public ReportDefine() {
	}

	/** A copy of the definition's cells; it shares the parameters and data set configs. */
	public ReportDefine(ReportDefine define) {
		super(define);
		paramMetaData = define.paramMetaData;
		dataSetMetaData = define.dataSetMetaData;
	}

	public ParamMetaData getParamMetaData() {
		return paramMetaData;
	}

	public void setParamMetaData(ParamMetaData paramMetaData) {
		this.paramMetaData = paramMetaData;
	}

	public DataSetMetaData getDataSetMetaData() {
		return dataSetMetaData;
	}

	public void setDataSetMetaData(DataSetMetaData dataSetMetaData) {
		this.dataSetMetaData = dataSetMetaData;
	}

	public Object deepClone() {
		return new ReportDefine(this);
	}
}
