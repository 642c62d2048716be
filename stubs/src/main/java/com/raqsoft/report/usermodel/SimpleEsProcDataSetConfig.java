// Stand-in for the report engine: a data set made by a script.
package com.raqsoft.report.usermodel;

public class SimpleEsProcDataSetConfig extends DataSetConfig {
	private String[][] script;

	/** The script's cells, row by row. */
	public String[][] getScript() {
		return script;
	}

	public void setScript(String[][] script) {
		this.script = script;
	}
}
