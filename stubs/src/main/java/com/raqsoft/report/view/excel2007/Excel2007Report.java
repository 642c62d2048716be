// Stand-in for the report engine: .xlsx export through POI.
package com.raqsoft.report.view.excel2007;

import com.raqsoft.report.view.excel.ExcelReport;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class Excel2007Report extends ExcelReport {
	protected Workbook newWorkbook() {
		return new XSSFWorkbook();
	}
}
