// Stand-in for the script engine's expression evaluator: a small recursive descent over literals,
// ? arguments, Context parameters, script cells (A1, A2, ...), [ ] sequences, + - * /, registered
// functions, the built-ins call and json, and public methods of values (x.m(args)).
package com.quatafen.expression;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Expression {
	private String text;
	private int pos;
	private Context ctx;
	private Object[] args;
	private int nextArg;
	private List<Object> cells;

	public Expression(String text) {
		this.text = text.startsWith("=") ? text.substring(1) : text;
	}

	public Object calculate(Context ctx) {
		return calculate(ctx, null);
	}

	/** Evaluates with args as the ? arguments. */
	public Object calculate(Context ctx, Object[] args) {
		return calculate(ctx, args, null);
	}

	private Object calculate(Context ctx, Object[] args, List<Object> cells) {
		this.ctx = ctx;
		this.args = args == null ? new Object[0] : args;
		this.cells = cells;
		pos = 0;
		nextArg = 0;
		Object v = expr();
		skip();
		if (pos < text.length()) {
			throw new RQException("unexpected '" + text.substring(pos) + "' in " + text);
		}
		return v;
	}

	/** Runs a script, one cell a line; "return exp" ends it, else the last line's value is given. */
	public static Object runScript(String[] lines, Context ctx, Object[] args) {
		List<Object> cells = new ArrayList<Object>();
		Object v = null;
		for (String line : lines) {
			String s = line.trim();
			boolean ret = s.startsWith("return ");
			v = s.isEmpty() ? null : new Expression(ret ? s.substring(7) : s).calculate(ctx, args, cells);
			if (ret) {
				return v;
			}
			cells.add(v);
		}
		return v;
	}

	private void skip() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private boolean eat(char c) {
		skip();
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!eat(c)) {
			throw new RQException("'" + c + "' expected at " + pos + " in " + text);
		}
	}

	private Object expr() {
		Object v = term();
		while (true) {
			if (eat('+')) {
				v = add(v, term());
			} else if (eat('-')) {
				v = arith('-', v, term());
			} else {
				return v;
			}
		}
	}

	private Object term() {
		Object v = unary();
		while (true) {
			if (eat('*')) {
				v = arith('*', v, unary());
			} else if (eat('/')) {
				v = arith('/', v, unary());
			} else {
				return v;
			}
		}
	}

	private Object unary() {
		return eat('-') ? arith('-', 0, unary()) : postfix();
	}

	private Object postfix() {
		Object v = primary();
		while (eat('.')) {
			String m = name();
			expect('(');
			v = invoke(v, m, list(')'));
		}
		return v;
	}

	private Object primary() {
		skip();
		if (pos >= text.length()) {
			throw new RQException("unexpected end of " + text);
		}
		char c = text.charAt(pos);
		if (eat('(')) {
			Object v = expr();
			expect(')');
			return v;
		} else if (eat('[')) {
			return new Sequence(list(']'));
		} else if (eat('?')) {
			int start = pos;
			while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
				pos++;
			}
			int i = pos > start ? Integer.parseInt(text.substring(start, pos)) - 1 : nextArg++;
			if (i < 0 || i >= args.length) {
				throw new RQException("argument " + (i + 1) + " missing in " + text);
			}
			return args[i];
		} else if (c == '"') {
			return string();
		} else if (Character.isDigit(c)) {
			return number();
		}
		String name = name();
		if (eat('(')) {
			return call(name, list(')'));
		} else if (name.equals("true") || name.equals("false")) {
			return Boolean.valueOf(name);
		} else if (name.equals("null")) {
			return null;
		} else if (cells != null && name.matches("A[0-9]+")) {
			return cells.get(Integer.parseInt(name.substring(1)) - 1);
		} else if (ctx != null && ctx.hasParam(name)) {
			return ctx.getParamValue(name);
		}
		throw new RQException("unknown name " + name + " in " + text);
	}

	private String name() {
		skip();
		int start = pos;
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
			pos++;
		}
		if (start == pos) {
			throw new RQException("name expected at " + pos + " in " + text);
		}
		return text.substring(start, pos);
	}

	private Object[] list(char end) {
		List<Object> vs = new ArrayList<Object>();
		if (!eat(end)) {
			do {
				vs.add(expr());
			} while (eat(','));
			expect(end);
		}
		return vs.toArray();
	}

	private String string() {
		StringBuilder sb = new StringBuilder();
		pos++;
		while (pos < text.length() && text.charAt(pos) != '"') {
			char c = text.charAt(pos++);
			sb.append(c == '\\' && pos < text.length() ? text.charAt(pos++) : c);
		}
		expect('"');
		return sb.toString();
	}

	private Object number() {
		int start = pos;
		while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
			pos++;
		}
		String s = text.substring(start, pos);
		if (s.contains(".")) {
			return Double.valueOf(s);
		}
		long v = Long.parseLong(s);
		return v == (int) v ? (Object) (int) v : (Object) v;
	}

	private Object call(String name, Object[] vs) {
		Function f = FunctionLib.newFunction(name);
		if (f != null) {
			return f.calculate(vs, ctx);
		} else if (name.equals("call")) {
			InputStream in = vs[0] instanceof FileObject ? ((FileObject) vs[0]).getInputStream()
					: new FileObject((String) vs[0]).getInputStream();
			Object[] callArgs = new Object[vs.length - 1];
			System.arraycopy(vs, 1, callArgs, 0, callArgs.length);
			return runScript(readText(in).split("\r?\n"), ctx, callArgs);
		} else if (name.equals("json")) {
			return fromJSON(JSON.parse((String) vs[0]));
		}
		throw new RQException("unknown function " + name + " in " + text);
	}

	private static String readText(InputStream in) {
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			is.transferTo(out);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RQException("read failed: " + e.getMessage(), e);
		}
	}

	/** An array of objects gives a Table, an array of values a Sequence, an object a Record. */
	private static Object fromJSON(Object o) {
		if (o instanceof JSONArray) {
			JSONArray a = (JSONArray) o;
			if (!a.isEmpty() && a.get(0) instanceof JSONObject) {
				Table t = new Table(((JSONObject) a.get(0)).keySet().toArray(new String[0]));
				for (Object m : a) {
					t.newLast(((Record) fromJSON(m)).getFieldValues());
				}
				return t;
			}
			Sequence seq = new Sequence();
			for (Object m : a) {
				seq.add(fromJSON(m));
			}
			return seq;
		} else if (o instanceof JSONObject) {
			Map<String, Object> m = (JSONObject) o;
			Object[] vs = new Object[m.size()];
			int i = 0;
			for (Object v : m.values()) {
				vs[i++] = fromJSON(v);
			}
			return new Record(new DataStruct(m.keySet().toArray(new String[0])), vs);
		}
		return o instanceof BigDecimal ? (Object) ((BigDecimal) o).doubleValue() : o;
	}

	private static Object invoke(Object target, String name, Object[] vs) {
		if (target == null) {
			throw new RQException("method " + name + " called on null");
		}
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == vs.length) {
				try {
					return m.invoke(target, vs);
				} catch (Exception e) {
					Throwable t = e.getCause() == null ? e : e.getCause();
					throw new RQException(name + ": " + t.getMessage(), t);
				}
			}
		}
		throw new RQException("no method " + name + " on " + target.getClass().getSimpleName());
	}

	/** + adds numbers and joins when either side is a String. */
	public static Object add(Object a, Object b) {
		if (a instanceof String || b instanceof String) {
			return String.valueOf(a) + b;
		}
		return arith('+', a, b);
	}

	private static Object arith(char op, Object a, Object b) {
		if (!(a instanceof Number) || !(b instanceof Number)) {
			throw new RQException("not numbers: " + a + " " + op + " " + b);
		}
		Number x = (Number) a, y = (Number) b;
		boolean integral = isIntegral(x) && isIntegral(y);
		if (integral && op != '/') {
			long v = op == '+' ? x.longValue() + y.longValue()
					: op == '-' ? x.longValue() - y.longValue() : x.longValue() * y.longValue();
			return v == (int) v && !(x instanceof Long) && !(y instanceof Long) ? (Object) (int) v : (Object) v;
		}
		double p = x.doubleValue(), q = y.doubleValue();
		return op == '+' ? p + q : op == '-' ? p - q : op == '*' ? p * q : p / q;
	}

	private static boolean isIntegral(Number n) {
		return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
	}
}
