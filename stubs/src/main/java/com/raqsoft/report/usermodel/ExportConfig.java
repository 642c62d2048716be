// Stand-in for the report engine: the export settings, defaults only.
package com.raqsoft.report.usermodel;

public class ExportConfig {
	/** PDF permissions: -1 allows all. */
	public int getPDFPrivilege() {
		return -1;
	}
}
