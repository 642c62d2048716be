// Stand-in for the script engine's function base: a registered function gets its evaluated
// arguments.
package com.quatafen.expression;

import com.quatafen.dm.Context;

public abstract class Function {
	public abstract Object calculate(Object[] args, Context ctx);
}
