// Stand-in for the report engine: HTML export.
package com.raqsoft.report.view.html;

import com.raqsoft.report.model.expression.Variant2;
import com.raqsoft.report.usermodel.Area;
import com.raqsoft.report.usermodel.INormalCell;
import com.raqsoft.report.usermodel.IReport;
import com.raqsoft.report.util.ReportUtils;

public class HtmlReport {
	private IReport report;
	private float scale = 1f;

	/** path, id and options are taken for the caller's form. */
	public HtmlReport(IReport report, String path, String id, Object options) {
		this.report = report;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	/** A GBK page; a merged area is one cell spanning its rows and columns. */
	public String generateHtml() {
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"GBK\"></head><body>\n");
		sb.append("<table border=\"1\" style=\"zoom:").append(scale).append("\">\n");
		for (int r = 1; r <= report.getRowCount(); r++) {
			sb.append("<tr>");
			for (int c = 1; c <= report.getColCount(); c++) {
				INormalCell cell = report.getCell(r, c);
				if (ReportUtils.isCovered(cell, r, c)) {
					continue;
				}
				sb.append("<td");
				if (cell != null && cell.isMerged()) {
					Area a = cell.getMergedArea();
					sb.append(" rowspan=\"").append(a.getEndRow() - a.getBeginRow() + 1);
					sb.append("\" colspan=\"").append(a.getEndCol() - a.getBeginCol() + 1).append('"');
				}
				String text = Variant2.toString(ReportUtils.shownValue(report, r, c));
				sb.append('>').append(text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</td>");
			}
			sb.append("</tr>\n");
		}
		return sb.append("</table>\n</body></html>\n").toString();
	}
}
