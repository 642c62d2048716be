// Stand-in for the report engine: the print window.
package com.raqsoft.report.control;

import com.raqsoft.report.model.expression.Variant2;
import com.raqsoft.report.usermodel.IReport;
import com.raqsoft.report.util.ReportUtils;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;

public class PrintFrame extends JFrame {
	/** owner is taken for the caller's form. */
	public PrintFrame(IReport report, Object owner) {
		JTable table = new JTable(report.getRowCount(), report.getColCount());
		for (int r = 1; r <= report.getRowCount(); r++) {
			for (int c = 1; c <= report.getColCount(); c++) {
				table.setValueAt(Variant2.toString(ReportUtils.shownValue(report, r, c)), r - 1, c - 1);
			}
		}
		add(new JScrollPane(table));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		pack();
	}

	public void setPrinterName(String printer) {
		setTitle(printer);
	}
}
