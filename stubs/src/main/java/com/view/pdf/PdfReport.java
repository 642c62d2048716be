// Stand-in for the report engine: PDF export through PDFBox.
package com.view.pdf;

import com.quatafen.common.RQException;
import com.raqsoft.report.model.engine.ExtCellSet;
import com.raqsoft.report.model.expression.Variant2;
import com.raqsoft.report.usermodel.ExportConfig;
import com.raqsoft.report.usermodel.IReport;
import com.raqsoft.report.usermodel.PageBuilder;
import com.raqsoft.report.usermodel.PrintSetup;
import com.raqsoft.report.util.ReportUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.awt.print.PageFormat;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes report pages into a PDFBox document: export places each page's non-null shown cell values
 * as Helvetica text in 90-point columns and PageBuilder rows, and save then writes the document to
 * the stream and closes it.
 */
public class PdfReport {
	private static final int COL_WIDTH = 90;
	private OutputStream out;
	private PDDocument document = new PDDocument();
	private PageFormat format = new PrintSetup().getPageFormat();

	public PdfReport(OutputStream out) {
		this.out = out;
	}

	// The four below are taken for the caller's form.

	public void setAnamorphic(boolean anamorphic) {
	}

	public void resetExport() {
	}

	public void setPrivilege(int privilege) {
	}

	public void setExportConfig(ExportConfig config) {
	}

	/** A PDF page a report page, in Helvetica. */
	public void export(PageBuilder pages) throws IOException {
		for (int i = 0; i < pages.getPageCount(); i++) {
			IReport page = pages.getPage(i);
			PDPage pdfPage = new PDPage(new PDRectangle((float) format.getWidth(), (float) format.getHeight()));
			document.addPage(pdfPage);
			try (PDPageContentStream stream = new PDPageContentStream(document, pdfPage)) {
				stream.setFont(PDType1Font.HELVETICA, 10);
				for (int r = 1; r <= page.getRowCount(); r++) {
					for (int c = 1; c <= page.getColCount(); c++) {
						Object value = ReportUtils.shownValue(page, r, c);
						if (value != null) {
							stream.beginText();
							stream.newLineAtOffset((float) format.getImageableX() + (c - 1) * COL_WIDTH,
									(float) (format.getHeight() - format.getImageableY()) - r * PageBuilder.ROW_HEIGHT + 5);
							stream.showText(Variant2.toString(value));
							stream.endText();
						}
					}
				}
			}
		}
	}

	/** Unpaged, rows still run over pages. */
	public void export(IReport report) throws IOException {
		export(new PageBuilder(new ExtCellSet(report), format, (short) 1));
	}

	public void save() {
		try {
			document.save(out);
			document.close();
		} catch (IOException e) {
			throw new RQException("saving the PDF failed: " + e.getMessage(), e);
		}
	}
}
