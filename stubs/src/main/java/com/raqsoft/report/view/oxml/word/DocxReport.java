// Stand-in for the report engine: .docx export through POI.
package com.raqsoft.report.view.oxml.word;

import com.raqsoft.report.model.expression.Variant2;
import com.raqsoft.report.usermodel.IReport;
import com.raqsoft.report.util.ReportUtils;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;

import java.io.IOException;
import java.io.OutputStream;

public class DocxReport {
	private OutputStream out;
	private XWPFDocument document = new XWPFDocument();

	public DocxReport(OutputStream out) {
		this.out = out;
	}

	public void export(IReport report) {
		XWPFTable table = document.createTable(Math.max(1, report.getRowCount()), Math.max(1, report.getColCount()));
		for (int r = 1; r <= report.getRowCount(); r++) {
			for (int c = 1; c <= report.getColCount(); c++) {
				Object value = ReportUtils.shownValue(report, r, c);
				if (value != null) {
					table.getRow(r - 1).getCell(c - 1).setText(Variant2.toString(value));
				}
			}
		}
	}

	public void save() throws IOException {
		document.write(out);
		document.close();
	}
}
