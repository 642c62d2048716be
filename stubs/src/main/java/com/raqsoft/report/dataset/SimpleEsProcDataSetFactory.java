// Stand-in for the report engine: runs a data set's script.
package com.raqsoft.report.dataset;

import com.quatafen.common.RQException;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Expression;
import com.raqsoft.report.usermodel.Context;
import com.raqsoft.report.usermodel.SimpleEsProcDataSetConfig;

import java.util.Arrays;

public class SimpleEsProcDataSetFactory {
	/** Runs the script's cells, row by row, as lines; the two flags are taken for the caller's form. */
	public DataSet createDataSetM(Context ctx, SimpleEsProcDataSetConfig config, boolean option1, boolean option2) {
		String[] lines = Arrays.stream(config.getScript()).flatMap(Arrays::stream).toArray(String[]::new);
		Object value = Expression.runScript(lines, ctx.getScriptContext(), null);
		if (!(value instanceof Sequence)) {
			throw new RQException("the script of data set " + config.getName() + " gives no sequence");
		}
		return new DataSet(config.getName(), (Sequence) value);
	}
}
