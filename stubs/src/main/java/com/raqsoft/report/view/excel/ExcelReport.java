// Stand-in for the report engine: .xls export through POI.
package com.raqsoft.report.view.excel;

import com.quatafen.common.RQException;
import com.raqsoft.report.model.expression.Variant2;
import com.raqsoft.report.usermodel.Area;
import com.raqsoft.report.usermodel.INormalCell;
import com.raqsoft.report.usermodel.IReport;
import com.raqsoft.report.usermodel.PageBuilder;
import com.raqsoft.report.util.ReportUtils;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

import java.io.IOException;
import java.io.OutputStream;

public class ExcelReport {
	private Workbook workbook = newWorkbook();

	protected Workbook newWorkbook() {
		return new HSSFWorkbook();
	}

	/** Nothing to reset: a new report starts empty. */
	public void resetExport() {
	}

	/** One sheet a page. */
	public void export(PageBuilder pages) {
		for (int i = 0; i < pages.getPageCount(); i++) {
			export(pages.getPage(i));
		}
	}

	/** A new sheet with the shown values and merged areas. */
	public void export(IReport report) {
		Sheet sheet = workbook.createSheet();
		for (int r = 1; r <= report.getRowCount(); r++) {
			Row row = sheet.createRow(r - 1);
			for (int c = 1; c <= report.getColCount(); c++) {
				Object value = ReportUtils.shownValue(report, r, c);
				if (value == null) {
					continue;
				}
				if (value instanceof Number) {
					row.createCell(c - 1).setCellValue(((Number) value).doubleValue());
				} else {
					row.createCell(c - 1).setCellValue(Variant2.toString(value));
				}
				INormalCell cell = report.getCell(r, c);
				if (cell.isMerged()) {
					Area a = cell.getMergedArea();
					sheet.addMergedRegion(new CellRangeAddress(a.getBeginRow() - 1, a.getEndRow() - 1, a.getBeginCol() - 1, a.getEndCol() - 1));
				}
			}
		}
	}

	public void setDispRatio(int ratio) {
		for (Sheet sheet : workbook) {
			sheet.setZoom(ratio);
		}
	}

	/** Taken for the caller's form: only values are written. */
	public void setFomulaExported(boolean exported) {
	}

	public void saveTo(OutputStream out) {
		try {
			workbook.write(out);
			workbook.close();
		} catch (IOException e) {
			throw new RQException("saving the workbook failed: " + e.getMessage(), e);
		}
	}
}
