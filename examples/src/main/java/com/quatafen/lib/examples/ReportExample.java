/*
 * Command-line runner: loads the config, which registers the database factories in Env, then opens
 * and calculates the report. Output is either printed, for print:NAME, or exported by OUTPUT's
 * extension, and the result is written to standard output. Parameters must be given as name=value
 * pairs after the first three arguments.
 */
package com.quatafen.lib.examples;

import com.quatafen.app.config.ConfigUtil;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.lib.report5.function.ImReportObject;

import java.io.FileInputStream;

/** CONFIG RPX OUTPUT [name=value ...]: OUTPUT's extension picks the export; print:NAME prints to NAME. */
public class ReportExample {
	public static void main(String[] args) throws Exception {
		ConfigUtil.load(new FileInputStream(args[0]), true);
		ImReportObject report = new ImReportObject(new Context(), args[1]);
		Sequence names = new Sequence(), values = new Sequence();
		for (int i = 3; i < args.length; i++) {
			// The value is everything after the first '=', so "a=b=c" sets a to "b=c"; every pair
			// must contain '='.
			names.add(args[i].substring(0, args[i].indexOf('=')));
			values.add(args[i].substring(args[i].indexOf('=') + 1));
		}
		// Skipped when no pairs are given, because setParams refuses an empty value sequence.
		if (values.length() > 0) {
			report.setParams(names, values);
		}
		report.calc();
		String out = args[2], ext = out.substring(out.lastIndexOf('.') + 1);
		if (out.startsWith("print:")) {
			report.print(out.substring(6));
			return;
		}
		// Any extension starting with "xls" exports Excel, with .xlsx only for "xlsx"; an
		// extension that matches no branch falls through to PDF.
		if (ext.startsWith("xls")) {
			report.exportXls(out, ext.equals("xlsx") ? "x" : null);
		} else if (ext.equals("docx")) {
			report.exportDoc(out, null);
		} else if (ext.equals("html") || ext.equals("mht")) {
			report.exportHtml(out, ext.equals("mht") ? "x" : null);
		} else {
			report.exportPdf(out, null);
		}
		System.out.println(report.getResult());
	}
}
