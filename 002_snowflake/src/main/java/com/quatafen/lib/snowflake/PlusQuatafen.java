/*
 * Evaluates an expression string with ExcelApi.executeExcel and returns its answer as a Snowpark
 * Variant. The calculate entry points turn the Variant parameters into an Object array with
 * ScDataType.convertData. process then packs the expression and its arguments into a Sequence:
 * alternating name/array pairs become a named Table, equal-length unnamed arrays become a Table
 * with columns _1, _2 and so on, and anything else goes through doRowParam. process resets the
 * bMultiParam field and doRowParam sets it, so the flag is only meaningful between those two
 * calls. convertResult flattens a returned Table or Sequence into nested Object arrays and passes
 * scalars to convert.
 */
package com.quatafen.lib.snowflake;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.snowflake.snowpark_java.types.Variant;

import java.util.Map;

public class PlusQuatafen {
	/**
	 * doRowParam sets this when the expression holds two or more '?' placeholders; each parameter
	 * is then passed as its own argument instead of being packed into one table.
	 */
	private boolean bMultiParam = false; // 是否多参数
	
	/*
	 * 解析表达式
	 */
	public Variant calculate(String exp) {
		if (exp == null || exp.isEmpty()) { return new Variant("regex is null."); }
		return process(exp, null, false);
	}
	
	/*
	 * 解析表达式(参数行展开)
	 */
	public Variant calculate(String exp, Variant params) {
		if (exp == null || exp.isEmpty()) { return new Variant("regex is null."); }	
		if (exp.equals("=1")) return new Variant(1);
		
		Object[] vs = ScDataType.convertData(params, false);
		// Named layout example: {"a",[1,2],"b",[3,4]} passes the check, and process turns it into
		// a table with columns a and b.
		if (isTableWithColName(vs)) {
			return process(exp, vs, true);
		}
		else { return process(exp, vs, false); }
	}	
	
	/*
	 * 行累进计算
	 */
	public Variant calculateTable(String exp, Variant params) {
		if (exp == null || exp.isEmpty()) { return new Variant("regex is null."); }
		if (exp.equals("=1")) return new Variant(1);
		
		// Unlike calculate, this does not check for the name/array layout; process is told to
		// build a named table regardless.
		Object[] vs = ScDataType.convertData(params, false); params = null;		
		if (exp.equals("=2")) return new Variant(1);
		
		return process(exp, vs, true);
	}
	
	/*
	 * 调用scudata完成计算处理
	 */
	public Variant process(String exp, Object[] objs, boolean bTable) {
		// The flag must be reset on each call because doRowParam only ever sets it to true; a true
		// left over from an earlier expression would change how the next expression's parameters
		// are passed.
		bMultiParam = false;
		Sequence argArr = new Sequence(); 
		
		try {
			// The expression is always the first argument; in the doRowParam branch argArr is
			// replaced by a Sequence that also starts with exp.
			argArr.add(exp);
			
			if (objs != null && objs.length >= 1) {	// 只有参数列存在时
				if (bTable) { // 行累进
					Table tbl = convertArrayColToTable(objs);
					argArr.add(tbl);
				}
				else {
					if (isTableNoColName(objs)) { // 列累进
						// Only the first array's element types are compared. If they agree, each
						// array is read as a column and transposed into rows; otherwise each array
						// becomes one row.
						if (isSameDataType((Object[])objs[0])) {
							Table tbl = convertArrayColToTableNoColName(objs);
							argArr.add(tbl);
						}
						else {
							Table tbl = convertArrayToTableNoColName(objs);
							argArr.add(tbl);
						} 
					}
					else {	// 一次向量运算
						argArr = doRowParam(exp, objs);						
					}
				}
				objs = null;
				if (exp.equals("=3")) return new Variant(1);
			}
			
			ScDataType.logger.debug("Expression = " + exp);
			Object o = ExcelApi.executeExcel(argArr, new Context());
			if (o != null) { return convertResult(o); }
		} catch (Exception e) {
			ScDataType.logger.error("process:: " + e);
		}
		
		return new Variant("no result");
	}

	/*
	 * 返回类型转Variant类型 
	 */
	private Variant convertResult(Object o) {
		// Each table row becomes an Object array, read with 1-based positions (hence i + 1). A row
		// of any other type leaves its slot null.
		if (o instanceof Table) {
			Table tbl = (Table)o;
			Object[] result = new Object[tbl.length()];
			for(int i=0; i<tbl.length(); i++) {
				Object lines = tbl.get(i + 1);
				if (lines instanceof Record) {
					BaseRecord rec = (BaseRecord) lines;
					Object[] field = rec.getFieldValues();
					result[i] = field;
				}
				else if (lines instanceof Object[]) {
					result[i] = lines;
				}
				else if (lines instanceof Sequence) {
					Sequence seq = (Sequence)lines;
					result[i] = seq.toArray();
				}
			}
		 
			return new Variant(result); 
		}
		else if (o instanceof Sequence) {
			Object record = null;
			Sequence tmp = (Sequence)o;
			Object[] result = null;
			
			// For a sequence of sequences, each inner one becomes an array. At the first element
			// that is not a Sequence, the whole outer sequence is returned flat instead, replacing
			// any arrays already built. An empty sequence gives an empty array.
			if (tmp.length() != 1) {
				result = new Object[tmp.length()];
				for(int i=0; i<tmp.length(); i++) {
					record = tmp.get(i + 1);
					if (record instanceof Sequence) {
						result[i] = ((Sequence)record).toArray();				 
					}
					else {
						result = ((Sequence)o).toArray(); break;
					}
				}
			}
			else {
				// A one-element sequence is unwrapped: a scalar goes through convert, and an inner
				// sequence becomes a flat array.
				record = tmp.get(1);
				if (!(record instanceof Sequence)) {
					return convert(record); 
				}
				else {
					result = ((Sequence)record).toArray();
				}
			}
			
			return new Variant(result);
		} 
		else {
			return convert(o); // 基本类型
		}
	}

	/**
	 * Unboxes Integer, Long and Double so the matching primitive Variant constructor is chosen;
	 * any other object uses the Object constructor.
	 */
	private Variant convert(Object o) {
		if (o instanceof Integer) {
			int v = (Integer)o; return new Variant(v);
		}
		else if (o instanceof Long) {
			long v = (Long)o;   return new Variant(v);
		}
		else if (o instanceof Double) {
			double v = (Double)o; return new Variant(v);
		}

		return new Variant(o);
	}
	
	/*
	 * 参数表中是否有表样列存在
	 */
	private boolean isTableNoColName(Object[] objs) {
		// True only when every element is an array and all arrays share one length, e.g.
		// {[1,2],[3,4]}; any scalar, or arrays of lengths 2 and 3, gives false.
		boolean bRet = true;
		int nRow = 0, nLastRows = 0;
		
		for(Object o : objs) {
			if (o instanceof Object[]) {
				nRow = ((Object[])o).length;
				if (nLastRows == 0) nLastRows = nRow;
				else if (nLastRows != nRow) { bRet = false; break; }
			}
			else { bRet = false; break; }
		}
		
		return bRet;
	}
	
	private boolean isTableWithColName(Object[] objs) {
		boolean bRet = true;
		int nRow = 0, nLastRows = 0;
		int nCheckState = 0; // 奇数表示刚读到列名，偶数表示刚读到列值
		
		// Trace {"a",[1,2],"b",[3,4]}: the state goes 1,2,1,2, so the result is true. Two strings
		// in a row, or an array first, fail at once.
		for(Object o : objs) {
			if (o instanceof String && nCheckState % 2 == 0) nCheckState = 1;
			else if (o instanceof Object[] && nCheckState % 2 == 1) {
				nCheckState = 2;
				nRow = ((Object[])o).length;
				if (nLastRows == 0) nLastRows = nRow;
				else if (nLastRows != nRow) { bRet = false; break; }
			}
			else { bRet = false; break; }
		}
		
		// A name with no array after it (a lone string included) is no named column.
		return bRet && nCheckState != 1;
	}
	
	/*
	 * 是否所有数据类型一致
	 */
	private boolean isSameDataType(Object[] objs) {
		// Runtime class names are compared, so Integer and Long values count as different types;
		// an array holding only nulls counts as uniform.
		boolean bSame = true;
		String sType = null, sLastType = null;
		
		for(Object o : objs) {
			if (o == null) continue; // a null value fits any type
			sType = o.getClass().getName();
			if (sLastType == null) sLastType = sType;
			else if (!sLastType.equals(sType)) { bSame = false; break; }
		}		
		
		return bSame;
	}
	
	/*
	 * 列表数组转表对象
	 */
	private Table convertArrayToTable(Object[] objs) {
		int colSize = objs.length / 2;
		String[] cols = new String[colSize];
		for(int i=0; i<colSize; i++) { cols[i] = objs[2*i].toString(); }
		 
		Object[] items = null, lines;
		Table tbl = new Table(cols);
		long rowSize = ((Object[])objs[1]).length;
		for(int i=0; i<rowSize; i++) {
			items = new Object[colSize];
 			for(int j=0; j<colSize; j++) {
 				lines = (Object[])objs[2*j + 1];
 				items[ j ] = lines[ i ];
 			}
 			tbl.newLast(items);
		}
		
		return tbl;
	}
	
	/*
	 * 无列名的行表对象
	 */
	private Table convertArrayToTableNoColName(Object[] objs) {
		// The column count comes from the first array's length. Each array is appended as one row,
		// and a non-array element becomes a one-value row.
		int colSize = ((Object[])objs[0]).length; // 列数量
		String[] cols = new String[colSize];	//  生成列标题
		for(int i=0; i<colSize; i++) { cols[i] = "_" + (i+1); }
		 
		Table tbl = new Table(cols);
		for(Object o : objs) {
			if (o instanceof Object[]) {
				Object[] items = (Object[])o;
				tbl.newLast(items);
			}	// 行向量指定累进 {{1,2,3,4,5},{4,5,6,7,8},{9,5,5,7,3}};
			else {
				Object[] items = new Object[] {o}; // 单值展开为向量累进 {1,2,3,4,5};
				tbl.newLast(items);
			}
		}
		
		return tbl;
	}
	
	/*
	 * 追加列名的表对象
	 */
	private Table convertArrayColToTable(Object[] objs) {
		// Names sit at even indexes and their arrays at odd ones. The row count is taken from the
		// first array; when called through calculate, isTableWithColName has already checked that
		// all arrays share that length.
		int colSize = objs.length / 2;
		String[] cols = new String[colSize];
		for(int i=0; i<colSize; i++) { cols[i] = objs[2*i].toString(); }
		 
		Object[] items = null, lines;
		Table tbl = new Table(cols); 						  // 列标题
		long rowSize = ((Object[])objs[1]).length;			  // 列对象中的行大小
		for(int i=0; i<rowSize; i++) { // 循环所有行
			items = new Object[colSize];
 			for(int j=0; j<colSize; j++) {   // 每次循环一行列值 
 				lines = (Object[])objs[2*j + 1];
 				items[ j ] = lines[ i ];
 			}
 			tbl.newLast(items);
		}
		
		return tbl;
	}
	
	/*
	 * 无列名的列表对象
	 */
	private Table convertArrayColToTableNoColName(Object[] objs) {
		// Transposes the input: array j supplies column _(j+1), so {[1,2],[3,4]} gives the rows
		// (1,3) and (2,4).
		int colSize = objs.length; // 列数量
		String[] cols = new String[colSize];	//  生成列标题
		for(int i=0; i<colSize; i++) { cols[i] = "_" + (i+1); }
		 
		Table tbl = new Table(cols);
		for(int i=0; i<((Object[])objs[0]).length; i++) {
			Object[] lines = new Object[colSize];
			for(int j=0; j<colSize; j++) { lines[j] = ((Object[])objs[j])[i]; }
			tbl.newLast(lines);
		}
		
		return tbl;
	}

	/*
	 * 按表达式中的?参数个数组织行参数
	 */
	private Sequence doRowParam(String exp, Object[] objs) {
		Sequence argArr = new Sequence();
		
		// Two or more '?' make the first and last indexes differ; a single '?' or none leaves
		// bMultiParam false.
		int nStart = exp.indexOf("?");
		if (nStart >= 0) {
			int nEnd = exp.lastIndexOf("?");
			if (nStart != nEnd) bMultiParam = true;
		}
		argArr.add(exp);
		if (bMultiParam) { // 多参数变量
			// Each array becomes a Sequence argument of its own, and scalars are passed as they
			// are, so each '?' can take one parameter.
			for(Object o : objs) {
				if (o instanceof Object[]) {
					Sequence sub = new Sequence();
					for(Object item : (Object[])o) { sub.add(item); }
					argArr.add(sub);
				}
				else
					argArr.add(o);
			}
		}
		else {	// 列变量
			boolean bTable = false;	// 是否列变量
			int colSize = 0;// 列数量
			// The first array found sets the column count and the names #1..#n. Every array then
			// becomes a row, and each scalar becomes a one-value row.
			for(Object o : objs) {
				if (o instanceof Object[]) {
					bTable = true;
					colSize = ((Object[])o).length;
					break;
				}
			}
			
			if (bTable) {
				String[] cols = new String[colSize];	//  生成列标题
				for(int i=0; i<colSize; i++) { cols[i] = "#" + (i+1); }
				
				Table tbl = new Table(cols);
				for(Object o : objs) {
					if (o instanceof Object[]) {
						Object[] items = (Object[])o;
						tbl.newLast(items);
					}
					else {
						Object[] items = new Object[] {o};
						tbl.newLast(items);
					}
				}
				argArr.add(tbl);
			}
			else {
				boolean bArray = false;
				Sequence sub = new Sequence();
				// Map values become nested sequences. At the first non-Map element, all of objs is
				// copied into sub as-is and the loop stops, so {m1, 5} gives sub = [values of m1,
				// m1, 5].
				for(Object o : objs) {	 
					if (o instanceof Map) {
						Sequence ssub = new Sequence();
						for(Object item : ((Map<?, ?>)o).values()) { ssub.add(item); }
						sub.add(ssub);
					} 
					else {
						for(Object oSub : objs) {
							sub.add(oSub);							
						}
						bArray = true;
					}
					if (bArray) { break; }
				}
				argArr.add(sub);
			}
		}
		
		return argArr;
	}
}
