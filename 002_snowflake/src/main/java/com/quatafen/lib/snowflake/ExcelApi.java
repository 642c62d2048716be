/*
 * Builds an Expression from the Sequence's first member and passes the remaining members as its
 * arguments; positions start at 1, so member i+2 fills args[i].
 */
package com.quatafen.lib.snowflake;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Expression;

/**
 * Evaluates an expression with the script engine.
 */
public class ExcelApi {

	/*
	 * 第一个成员为表达式，其余为?参数
	 */
	public static Object executeExcel(Sequence argArr, Context ctx) {
		Object[] args = new Object[argArr.length() - 1];
		for (int i = 0; i < args.length; i++) {
			args[i] = argArr.get(i + 2);
		}
		return new Expression((String) argArr.get(1)).calculate(ctx, args);
	}
}
