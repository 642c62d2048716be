// Stand-in for the report engine: calculates a definition into an ExtCellSet.
package com.raqsoft.report.usermodel;

import com.raqsoft.report.dataset.DataSet;
import com.raqsoft.report.model.ReportDefine;
import com.raqsoft.report.model.engine.ExtCellSet;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Engine {
	private static final Pattern FIELD = Pattern.compile("(\\w+)\\.(\\w+)");
	private ReportDefine report;
	private Context context;
	private Map<String, DataSet> dataSets = new HashMap<String, DataSet>();
	private com.quatafen.dm.Context scriptContext;

	public Engine(ReportDefine report, Context context) {
		this.report = report;
		this.context = context;
	}

	/** Builds the data sets, then the rows: one holding a ds.field cell is repeated per record of ds.
	 * A declared parameter with no value in the context reads null. */
	public IReport calc() {
		scriptContext = context.getScriptContext();
		ParamMetaData pmd = report.getParamMetaData();
		for (int i = 0; pmd != null && i < pmd.getParamCount(); i++) {
			if (!scriptContext.hasParam(pmd.getParam(i).getParamName())) {
				scriptContext.setParamValue(pmd.getParam(i).getParamName(), null);
			}
		}
		DataSetMetaData md = report.getDataSetMetaData();
		for (int i = 0; md != null && i < md.getDataSetConfigCount(); i++) {
			dataSets.put(md.getDataSetConfig(i).getName(), md.getDataSetConfig(i).createDataSet(context));
		}
		ExtCellSet result = new ExtCellSet();
		int row = 0;
		for (int r = 1; r <= report.getRowCount(); r++) {
			DataSet ds = null;
			for (int c = 1; c <= report.getColCount() && ds == null; c++) {
				NormalCell def = (NormalCell) report.getCell(r, c);
				ds = def == null ? null : dataSetOf(def.getExp());
			}
			for (int k = 1; k <= (ds == null ? 1 : ds.getRowCount()); k++) {
				row++;
				for (int c = 1; c <= report.getColCount(); c++) {
					NormalCell def = (NormalCell) report.getCell(r, c);
					if (def != null) {
						NormalCell cell = new NormalCell(def, row - r);
						cell.setExp(null);
						if (def.getExp() != null) {
							cell.setValue(value(def.getExp(), ds, k));
						}
						result.putCell(row, c, cell);
					}
				}
			}
		}
		return result;
	}

	/** The data set a ds.field expression reads, else null. */
	private DataSet dataSetOf(String exp) {
		Matcher m = FIELD.matcher(exp == null ? "" : exp.trim());
		return m.matches() ? dataSets.get(m.group(1)) : null;
	}

	/** ds.field gives the field of record k of the row's data set (of record 1 of another one). */
	private Object value(String exp, DataSet rowDataSet, int k) {
		DataSet ds = dataSetOf(exp);
		if (ds == null) {
			return new com.quatafen.expression.Expression(exp).calculate(scriptContext);
		}
		return ds.getRowData(ds == rowDataSet ? k : 1)[ds.getColIndex(exp.substring(exp.indexOf('.') + 1).trim())];
	}
}
