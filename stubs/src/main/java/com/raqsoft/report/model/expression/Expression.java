// Stand-in for the report engine: a report expression.
package com.raqsoft.report.model.expression;

import com.raqsoft.report.usermodel.Context;

public class Expression {
	private String text;

	/** ctx is taken for the caller's form: the expression is not parsed until calculate. */
	public Expression(Context ctx, String text) {
		this.text = text;
	}

	public Object calculate(Context ctx) {
		return new com.quatafen.expression.Expression(text).calculate(ctx.getScriptContext());
	}
}
