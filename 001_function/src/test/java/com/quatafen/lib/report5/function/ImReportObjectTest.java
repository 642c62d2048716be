/*
 * Exercises ImReportObject against the demo report described in the class comment. Each test opens
 * the report on a fresh Context, may set params or data sets, then calculates, pages or exports.
 * The exported file is read back with POI, PDFBox or JavaMail, and its cell text or row counts are
 * compared. The H2 session factory registered once in Env must exist before any report opens,
 * because the constructor copies the matching source into the Context. Failures are checked
 * through fails by the RQException message prefix.
 */
package com.quatafen.lib.report5.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatafen.common.DBConfig;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Env;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** demo.rpx: params name (string), n (int) and twice = n * 2; rows "Report | =name (B1:C1)", "=n | =twice | "x" + n", then one row per record of emp (40 rows from H2). */
public class ImReportObjectTest {
	/**
	 * Relative path every test passes to the constructor to open the same report.
	 */
	private static final String RPX = "src/test/resources/demo";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs once per class, so every later fresh Context can find the "demo" factory by name.
	 */
	@BeforeClass
	public static void registerDatabase() {
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection
		// closes, so every session sees the same emp rows.
		Env.setDBSessionFactory("demo", new DBConfig("demo", "org.h2.Driver", "jdbc:h2:mem:demo;DB_CLOSE_DELAY=-1", "sa", ""));
	}

	private static Sequence seq(Object... values) {
		return new Sequence(values);
	}

	/**
	 * n is passed as the string "3" and setParams converts it, so twice comes out as 6 in row 2.
	 */
	private static ImReportObject calculated() {
		ImReportObject report = new ImReportObject(new Context(), RPX);
		report.setParams(seq("name", "n"), seq("Ann", "3"));
		report.calc();
		return report;
	}

	/**
	 * Only RQException is caught, so any other exception ends the test as an error, and a run that
	 * returns normally fails with "no error". Matching by prefix lets the thrown message carry
	 * more text after the expected part.
	 */
	private static void fails(String message, Runnable run) {
		try {
			run.run();
			fail("no error");
		} catch (RQException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	/**
	 * Files go straight under the temporary root, which JUnit deletes after each test.
	 */
	private String out(String name) {
		return tmp.getRoot() + "/" + name;
	}

	/** Exports to .xls (or .xlsx with "x") and gives each sheet's rows, a row's cells joined by '|'. */
	private List<List<String>> xls(ImReportObject report, String opt) throws Exception {
		// Naming by the count of entries already in the root gives repeated exports in one test
		// the names r0, r1 and so on, so none overwrites another; getResult then holds the written
		// path.
		report.exportXls(out("r" + tmp.getRoot().list().length), opt);
		List<List<String>> sheets = new ArrayList<List<String>>();
		// WorkbookFactory opens both the .xls and the .xlsx form. Iterating rows and cells visits
		// only the ones that exist, so an empty cell adds no field to the joined row.
		try (Workbook workbook = WorkbookFactory.create(new File((String) report.getResult()))) {
			for (Sheet sheet : workbook) {
				List<String> rows = new ArrayList<String>();
				for (Row row : sheet) {
					StringJoiner cells = new StringJoiner("|");
					for (Cell cell : row) {
						// DataFormatter renders a value as the sheet shows it, so the integer 3
						// comes out as "3".
						cells.add(new DataFormatter().formatCellValue(cell));
					}
					rows.add(cells.toString());
				}
				sheets.add(rows);
			}
		}
		return sheets;
	}

	@Test
	public void openCopiesTheMatchingDatabaseAndReadsItsRows() throws Exception {
		Context ctx = new Context();
		ImReportObject report = new ImReportObject(ctx, RPX);
		assertTrue(ctx.getDBSessionFactoryMap().containsKey("demo"));
		// Here n is an Integer, not a string.
		report.setParams(seq("name", "n"), seq("Ann", 3));
		report.calc();
		List<String> rows = xls(report, null).get(0);
		// Index 2 is the first emp record, after the header row and the param row, so 40 records
		// end at index 41.
		assertEquals("1|e1", rows.get(2));
		assertEquals("40|e40", rows.get(41));

		// A blank path is refused at construction.
		fails("错误的报表文件加载路径!", () -> new ImReportObject(new Context(), " "));
		// both holds "demo" as a factory and also as an open session, and constructing a report on
		// it must fail.
		Context both = new Context();
		both.setDBSessionFactory("demo", Env.getDBSessionFactory("demo"));
		both.setDBSession("demo", ((DBConfig) Env.getDBSessionFactory("demo")).getSession());
		fails("存在同名的数据源!", () -> new ImReportObject(both, RPX));
	}

	@Test
	public void setParamsConvertsAndComputes() throws Exception {
		ImReportObject report = new ImReportObject(new Context(), RPX);
		// Names come in another order than the report declares and values follow their names, so
		// n=4 gives row 2 as "4|8|x4".
		report.setParams(seq("n", "name"), seq("4", "Bob"));
		report.calc();
		assertEquals("4|8|x4", xls(report, null).get(0).get(1));
		// A null name sequence assigns the values in the report's own order, name then n, giving
		// "Cy" and 5.
		report.setParams(null, seq("Cy", 5));
		report.calc();
		assertEquals("[Report|Cy, 5|10|x5]", xls(report, null).get(0).subList(0, 2).toString());

		// Too few names, a count mismatch and an empty value sequence are each refused.
		fails("缺少部分报表对象中的参数名称!", () -> report.setParams(seq("name"), seq("Ann")));
		fails("参数名称个数与参数值个数不一致!", () -> report.setParams(seq("name", "n", "x"), seq("Ann", "3")));
		fails("设置的参数值个数为零!", () -> report.setParams(seq("name", "n"), new Sequence()));
	}

	@Test
	public void setDataSetStandsInForOneCalc() throws Exception {
		ImReportObject report = new ImReportObject(new Context(), RPX);
		report.setParams(seq("name", "n"), seq("Ann", "3"));
		Table emp = new Table(new String[] { "ID", "NAME" });
		emp.newLast(new Object[] { 7, "g" });
		report.setDataSet(seq("emp"), seq(emp));
		// Setting the same set a second time does not fail.
		report.setDataSet(seq("emp"), seq(emp));
		report.calc();
		List<String> rows = xls(report, null).get(0);
		// Three rows: the two fixed rows plus the single supplied record.
		assertEquals(3, rows.size());
		assertEquals("7|g", rows.get(2));
		// A second calc with no setDataSet reads all 40 H2 rows again, so the supplied set serves
		// one calc only.
		report.calc();
		assertEquals(42, xls(report, null).get(0).size());

		// A plain string is refused as a data set, and so is a name the report does not have.
		fails("传入的数据集对象的类型只能是DataSet或Sequence!", () -> report.setDataSet(seq("emp"), seq("x")));
		fails("传入的数据集名称中缺少报表对象中某个数据集的名称!", () -> report.setDataSet(seq("other"), seq(emp)));
	}

	@Test
	public void calcFillsParamsExpressionsAndRecords() throws Exception {
		ImReportObject report = calculated();
		// After calc, getResult is TRUE; the 42 rows are the 2 fixed rows plus 40 records.
		assertEquals(Boolean.TRUE, report.getResult());
		List<String> rows = xls(report, null).get(0);
		assertEquals(42, rows.size());
		assertEquals("Report|Ann", rows.get(0));
		assertEquals("3|6|x3", rows.get(1));
		assertEquals("2|e2", rows.get(3));
		report = new ImReportObject(new Context(), RPX);
		// With no params, name is null and "x" + n gives "xnull". The empty merged B1 is not
		// joined into the row, which leaves "Report".
		report.calc();
		assertEquals(List.of("Report", "xnull", "1|e1"), xls(report, null).get(0).subList(0, 3));
	}

	@Test
	public void pageCutsTheCalculatedReport() throws Exception {
		ImReportObject report = new ImReportObject(new Context(), RPX);
		// Paging an uncalculated report still exports a single sheet.
		report.page();
		assertEquals(1, xls(report, null).size());
		report = calculated();
		report.page();
		List<List<String>> pages = xls(report, null);
		// Paged, the 42 rows fill 2 sheets: 38 on the first and 4 on the second, where e40 sits at
		// index 3.
		assertEquals(2, pages.size());
		assertEquals(38, pages.get(0).size());
		assertEquals("40|e40", pages.get(1).get(3));
	}

	@Test
	public void isAbsolutePath() {
		// A leading slash, or a drive letter with a colon, counts as absolute; a bare colon or a
		// relative path does not.
		assertTrue(ImReportObject.isAbsolutePath("/x") && ImReportObject.isAbsolutePath("C:\\x"));
		assertFalse(ImReportObject.isAbsolutePath(":x") || ImReportObject.isAbsolutePath("a/b"));
	}

	@Test
	public void exportXls() throws Exception {
		ImReportObject report = new ImReportObject(new Context(), RPX);
		// An uncalculated export writes the template's expressions as text.
		List<String> rows = xls(report, "x").get(0);
		assertTrue(((String) report.getResult()).endsWith(".xlsx"));
		assertEquals("Report|=name", rows.get(0));
		assertEquals("=emp.ID|=emp.NAME", rows.get(2));
		report = calculated();
		report.page();
		// A paged report exports one sheet per page, both to .xls and to .xlsx.
		assertEquals(2, xls(report, null).size());
		assertTrue(((String) report.getResult()).endsWith(".xls"));
		assertEquals(2, xls(report, "x").size());

		// An empty path is refused.
		fails("错误的Excel文件导出路径", () -> calculated().exportXls("", null));
	}

	@Test
	public void exportDoc() throws Exception {
		// The export appends ".docx" to the given path. The template has 3 rows: the two fixed
		// rows and one record row.
		new ImReportObject(new Context(), RPX).exportDoc(out("d"), null);
		assertEquals("3 rows, =name", docx(out("d.docx")));
		calculated().exportDoc(out("r"), null);
		assertEquals("42 rows, Ann", docx(out("r.docx")));
	}

	/** The first table's row count and its cell B1. */
	private static String docx(String path) throws Exception {
		try (XWPFDocument doc = new XWPFDocument(new FileInputStream(path))) {
			XWPFTable table = doc.getTables().get(0);
			return table.getRows().size() + " rows, " + table.getRow(0).getCell(1).getText();
		}
	}

	@Test
	public void exportHtmlAndMht() throws Exception {
		ImReportObject report = new ImReportObject(new Context(), RPX);
		report.exportHtml(out("d"), null);
		// The HTML is read as GBK text.
		assertTrue(new String(Files.readAllBytes(new File(out("d.html")).toPath()), "GBK").contains("<td>=emp.NAME</td>"));
		report = calculated();
		report.exportHtml(out("r"), null);
		String html = new String(Files.readAllBytes(new File(out("r.html")).toPath()), "GBK");
		// The merged B1:C1 appears as a cell with colspan 2.
		assertTrue(html.contains("<table") && html.contains("colspan=\"2\">Ann</td>") && html.contains("<td>e40</td>"));
		// Option "x" writes .mht, and its first MIME part must equal the HTML written before.
		report.exportHtml(out("r"), "x");
		MimeMessage mht = new MimeMessage(null, new FileInputStream(out("r.mht")));
		assertEquals(html, ((MimeMultipart) mht.getContent()).getBodyPart(0).getContent());
	}

	@Test
	public void exportPdf() throws Exception {
		ImReportObject report = new ImReportObject(new Context(), RPX);
		report.exportPdf(out("d"), null);
		try (PDDocument pdf = PDDocument.load(new File(out("d.pdf")))) {
			assertTrue(new PDFTextStripper().getText(pdf).contains("=name"));
		}
		// A paged PDF export ("p") of an uncalculated report fails.
		fails("导出已分页的PDF文件失败!", () -> report.exportPdf(out("p"), "p"));
		ImReportObject calculated = calculated();
		calculated.exportPdf(out("r"), null);
		try (PDDocument pdf = PDDocument.load(new File(out("r.pdf")))) {
			String text = new PDFTextStripper().getText(pdf);
			assertTrue(text.contains("Ann") && text.contains("e40"));
		}
		// Calculated, the paged PDF has the same 2 pages that page() gives.
		calculated.exportPdf(out("p"), "p");
		try (PDDocument pdf = PDDocument.load(new File(out("p.pdf")))) {
			assertEquals(2, pdf.getNumberOfPages());
		}
	}

	@Test
	public void printShowsTheCalculatedCells() {
		// print opens a visible frame, titled with the given printer name, that holds a JTable.
		// The test finds it among all frames, disposes it, then checks B1 in row 0 and the last
		// record in row 41.
		calculated().print("LaserJet");
		for (Frame frame : Frame.getFrames()) {
			if (frame.isVisible() && "LaserJet".equals(frame.getTitle())) {
				JTable table = (JTable) ((JScrollPane) ((javax.swing.JFrame) frame).getContentPane().getComponent(0)).getViewport().getView();
				frame.dispose();
				assertEquals("Ann", table.getValueAt(0, 1));
				assertEquals("e40", table.getValueAt(41, 1));
				return;
			}
		}
		fail("no print window");
	}

	@Test
	public void noReport() {
		ImReportObject report = calculated();
		// After the failed setReportFile, both print and export report that there is no report, so
		// the failed call drops the loaded one.
		fails("错误的报表文件加载路径!", () -> report.setReportFile(""));
		fails("没有设置可供打印的报表对象!", () -> report.print("LaserJet"));
		fails("没有设置可供导出的报表对象", () -> report.exportDoc(out("r"), null));
	}
}
