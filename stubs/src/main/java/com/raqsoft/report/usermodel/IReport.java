// Stand-in for the report engine: a report as a grid of cells.
package com.raqsoft.report.usermodel;

public interface IReport {
	int getRowCount();

	int getColCount();

	/** The cell at row r, column c (both 1-based), or null. */
	INormalCell getCell(int r, int c);

	ExportConfig getExportConfig();
}
