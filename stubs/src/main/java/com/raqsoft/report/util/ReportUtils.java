// Stand-in for the report engine: .rpx reading and export helpers.
package com.raqsoft.report.util;

import com.quatafen.common.RQException;
import com.raqsoft.report.model.ReportDefine;
import com.raqsoft.report.usermodel.Area;
import com.raqsoft.report.usermodel.DataSetConfig;
import com.raqsoft.report.usermodel.DataSetMetaData;
import com.raqsoft.report.usermodel.INormalCell;
import com.raqsoft.report.usermodel.IReport;
import com.raqsoft.report.usermodel.NormalCell;
import com.raqsoft.report.usermodel.Param;
import com.raqsoft.report.usermodel.ParamMetaData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class ReportUtils {
	/** UTF-8 lines of tab-split fields: param NAME TYPE DATATYPE [VALUE], dataset NAME DATASOURCE SQL, cell REF TEXT, merge A1:B1. */
	public static IReport read(InputStream in) throws IOException {
		ReportDefine define = new ReportDefine();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			String[] f = line.split("\t");
			if (line.trim().isEmpty()) {
				continue;
			} else if (f[0].equals("param")) {
				if (define.getParamMetaData() == null) {
					define.setParamMetaData(new ParamMetaData());
				}
				define.getParamMetaData().addParam(new Param(f[1], Byte.parseByte(f[2]), Byte.parseByte(f[3]), f.length > 4 ? f[4] : null));
			} else if (f[0].equals("dataset")) {
				if (define.getDataSetMetaData() == null) {
					define.setDataSetMetaData(new DataSetMetaData());
				}
				DataSetConfig config = new DataSetConfig();
				config.setName(f[1]);
				config.setDataSourceName(f[2]);
				config.setSQL(f[3]);
				define.getDataSetMetaData().addDataSetConfig(config);
			} else if (f[0].equals("cell")) {
				int[] at = position(f[1]);
				String text = f.length > 2 ? f[2] : "";
				NormalCell cell = define.cell(at[0], at[1]);
				if (text.startsWith("=")) {
					cell.setExp(text.substring(1));
				} else {
					cell.setValue(text);
				}
			} else if (f[0].equals("merge")) {
				String[] ends = f[1].split(":");
				int[] begin = position(ends[0]), end = position(ends[1]);
				Area area = new Area(begin[0], begin[1], end[0], end[1]);
				for (int r = begin[0]; r <= end[0]; r++) {
					for (int c = begin[1]; c <= end[1]; c++) {
						define.cell(r, c).setMergedArea(area);
					}
				}
			} else {
				throw new RQException("unknown .rpx item: " + line);
			}
		}
		return define;
	}

	/** {row, column} of a reference such as B12. */
	private static int[] position(String ref) {
		int i = 0, col = 0;
		for (; i < ref.length() && Character.isLetter(ref.charAt(i)); i++) {
			col = col * 26 + Character.toUpperCase(ref.charAt(i)) - 'A' + 1;
		}
		return new int[] { Integer.parseInt(ref.substring(i)), col };
	}

	/** The value shown there: null for no cell, or one covered by a merged area. */
	public static Object shownValue(IReport report, int r, int c) {
		INormalCell cell = report.getCell(r, c);
		if (cell == null || isCovered(cell, r, c)) {
			return null;
		}
		return cell.getValue();
	}

	/** Whether the cell is in a merged area but not at its top-left. */
	public static boolean isCovered(INormalCell cell, int r, int c) {
		return cell != null && cell.isMerged() && (cell.getMergedArea().getBeginRow() != r || cell.getMergedArea().getBeginCol() != c);
	}
}
