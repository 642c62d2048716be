// Stand-in for the report engine: the print setup, always A4.
package com.raqsoft.report.usermodel;

import java.awt.print.PageFormat;
import java.awt.print.Paper;

public class PrintSetup {
	public short getTableColumnNum() {
		return 1;
	}

	public PageFormat getPageFormat() {
		Paper paper = new Paper();
		paper.setSize(595, 842);
		paper.setImageableArea(36, 36, 523, 770);
		PageFormat format = new PageFormat();
		format.setPaper(paper);
		return format;
	}
}
