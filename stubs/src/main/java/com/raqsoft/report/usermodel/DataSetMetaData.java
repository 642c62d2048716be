// Stand-in for the report engine: a report's data set configs.
package com.raqsoft.report.usermodel;

import java.util.ArrayList;
import java.util.List;

public class DataSetMetaData {
	private List<DataSetConfig> configs = new ArrayList<DataSetConfig>();

	public void addDataSetConfig(DataSetConfig config) {
		configs.add(config);
	}

	public int getDataSetConfigCount() {
		return configs.size();
	}

	public DataSetConfig getDataSetConfig(int i) {
		return configs.get(i);
	}
}
