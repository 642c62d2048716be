// Stand-in for the report engine: a calculated report.
package com.raqsoft.report.model.engine;

import com.quatafen.common.RQException;
import com.raqsoft.report.usermodel.ExportConfig;
import com.raqsoft.report.usermodel.INormalCell;
import com.raqsoft.report.usermodel.IReport;
import com.raqsoft.report.usermodel.NormalCell;
import com.raqsoft.report.usermodel.PrintSetup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExtCellSet implements IReport {
	private List<NormalCell[]> rows = new ArrayList<NormalCell[]>();
	private int colCount;

	public static boolean hasLic() {
		return false;
	}

	/** Always refuses: no licence ships. */
	public static void readLicense(String file) {
		throw new RQException("licence refused: " + file);
	}

	public ExtCellSet() {
	}

	/** A copy of the report's cells. */
	public ExtCellSet(IReport report) {
		this(report, 1, report.getRowCount());
	}

	/** A copy of the report's rows from..to, moved up to start at row 1. */
	public ExtCellSet(IReport report, int from, int to) {
		for (int r = from; r <= to; r++) {
			for (int c = 1; c <= report.getColCount(); c++) {
				INormalCell cell = report.getCell(r, c);
				if (cell != null) {
					putCell(r - from + 1, c, new NormalCell((NormalCell) cell, 1 - from));
				}
			}
		}
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColCount() {
		return colCount;
	}

	public INormalCell getCell(int r, int c) {
		return r <= rows.size() && c <= rows.get(r - 1).length ? rows.get(r - 1)[c - 1] : null;
	}

	/** Puts the cell there, growing the grid. */
	public void putCell(int r, int c, NormalCell cell) {
		while (rows.size() < r) {
			rows.add(new NormalCell[0]);
		}
		colCount = Math.max(colCount, c);
		if (rows.get(r - 1).length < c) {
			rows.set(r - 1, Arrays.copyOf(rows.get(r - 1), colCount));
		}
		rows.get(r - 1)[c - 1] = cell;
	}

	/** The cell there, made when missing. */
	public NormalCell cell(int r, int c) {
		NormalCell cell = (NormalCell) getCell(r, c);
		if (cell == null) {
			putCell(r, c, cell = new NormalCell());
		}
		return cell;
	}

	public void setCellValue(int r, int c, Object value) {
		cell(r, c).setValue(value);
	}

	public Object deepClone() {
		return new ExtCellSet(this);
	}

	public PrintSetup getPrintSetup() {
		return new PrintSetup();
	}

	public ExportConfig getExportConfig() {
		return new ExportConfig();
	}
}
