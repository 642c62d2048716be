// Stand-in for the report engine: cuts a report's rows into pages.
package com.raqsoft.report.usermodel;

import com.raqsoft.report.model.engine.ExtCellSet;

import java.awt.print.PageFormat;
import java.util.ArrayList;
import java.util.List;

public class PageBuilder {
	/** Every row's height, in points. */
	public static final int ROW_HEIGHT = 20;
	private List<ExtCellSet> pages = new ArrayList<ExtCellSet>();

	/** As many rows a page as the imageable height holds; columns are taken for the caller's form. */
	public PageBuilder(ExtCellSet report, PageFormat format, short columns) {
		int rows = Math.max(1, (int) (format.getImageableHeight() / ROW_HEIGHT));
		for (int r = 1; r <= report.getRowCount(); r += rows) {
			pages.add(new ExtCellSet(report, r, Math.min(r + rows - 1, report.getRowCount())));
		}
	}

	public int getPageCount() {
		return pages.size();
	}

	/** Page i, from 0, its rows starting at 1. */
	public ExtCellSet getPage(int i) {
		return pages.get(i);
	}
}
