/*
 * Converts Snowflake Variant values into the plain arrays, maps and doubles the script engine
 * uses. It also turns engine values back into expression text, and picks a Snowpark column type
 * from a sample value. The conversions recurse through nested arrays and objects; none keeps
 * state.
 */
package com.quatafen.lib.snowflake;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quatafen.common.Escape;
import com.quatafen.dm.Sequence;
import com.snowflake.snowpark_java.types.DataType;
import com.snowflake.snowpark_java.types.DataTypes;
import com.snowflake.snowpark_java.types.StructField;
import com.snowflake.snowpark_java.types.Variant;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts between Snowflake values and the script engine's values.
 */
public class ScDataType {
	public static Logger logger = LoggerFactory.getLogger(ScDataType.class);

	/**
	 * The members of the Variant's JSON array, or its single value as one member. With bText the
	 * Variant's text is the one member, unparsed.
	 */
	public static Object[] convertData(Variant val, boolean bText) {
		// A null Variant gives null, not an empty array.
		if (val == null) {
			return null;
		}
		if (bText) {
			return new Object[] { val.asString() };
		}
		// fastjson parses the JSON text. An array becomes the Object[] itself; a scalar or object
		// becomes a one-member array, so "5" gives {5} and "[1,2.5]" gives {1, 2.5 as Double}.
		Object o = convertJson(JSON.parse(val.asJsonString()));
		return o instanceof Object[] ? (Object[]) o : new Object[] { o };
	}

	/*
	 * 数组转Object[]，对象转Map，小数转Double
	 */
	private static Object convertJson(Object o) {
		// Recursion converts nested arrays and objects at every depth.
		if (o instanceof JSONArray) {
			JSONArray ary = (JSONArray) o;
			Object[] objs = new Object[ary.size()];
			for (int i = 0; i < objs.length; i++) {
				objs[i] = convertJson(ary.get(i));
			}
			return objs;
		} else if (o instanceof JSONObject) {
			// LinkedHashMap keeps keys in the order the JSONObject iterates them.
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> e : ((JSONObject) o).entrySet()) {
				map.put(e.getKey(), convertJson(e.getValue()));
			}
			return map;
		} else if (o instanceof BigDecimal) {
			// Converting to double can lose digits beyond a double's precision.
			return ((BigDecimal) o).doubleValue();
		}
		return o;
	}

	/*
	 * 值转表达式文本
	 */
	public static String object2String(Object o) {
		if (o instanceof String) {
			// Strings are escaped and quoted, so the text reads back as a string literal.
			return Escape.addEscAndQuote((String) o);
		} else if (o instanceof Sequence) {
			// A Sequence is turned into its array and handled by the array branch below.
			o = ((Sequence) o).toArray();
		}
		if (o instanceof Object[]) {
			StringBuilder sb = new StringBuilder("[");
			for (Object item : (Object[]) o) {
				// The comma goes in only once the builder holds more than "[", so {1, 2} gives
				// "[1,2]", and nested arrays recurse the same way.
				sb.append(sb.length() > 1 ? "," : "").append(object2String(item));
			}
			return sb.append("]").toString();
		}
		// null and every other type use String.valueOf, so null gives "null".
		return String.valueOf(o);
	}

	/*
	 * 按样本值确定列类型，空值或文本为StringType
	 */
	public static StructField getStructField(String name, Object sample) {
		// The default covers null, String and any class not tested below.
		DataType type = DataTypes.StringType;
		// Short and Byte widen to IntegerType; Float and BigDecimal map to DoubleType.
		if (sample instanceof Integer || sample instanceof Short || sample instanceof Byte) {
			type = DataTypes.IntegerType;
		} else if (sample instanceof Long) {
			type = DataTypes.LongType;
		} else if (sample instanceof Double || sample instanceof Float || sample instanceof BigDecimal) {
			type = DataTypes.DoubleType;
		} else if (sample instanceof Boolean) {
			type = DataTypes.BooleanType;
		} else if (sample instanceof java.sql.Timestamp) {
			type = DataTypes.TimestampType;
		} else if (sample instanceof java.sql.Date) {
			type = DataTypes.DateType;
		} else if (sample instanceof Sequence) {
			type = DataTypes.VariantType;
		}
		return new StructField(name, type);
	}
}
