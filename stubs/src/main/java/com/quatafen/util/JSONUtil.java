// Stand-in for the script engine's JSON writer: records become objects, sequences arrays.
package com.quatafen.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;

import java.util.ArrayList;
import java.util.List;

public class JSONUtil {
	public static String toJSON(Sequence seq) {
		return JSON.toJSONString(toJava(seq));
	}

	private static Object toJava(Object o) {
		if (o instanceof Sequence) {
			List<Object> list = new ArrayList<Object>();
			for (Object m : ((Sequence) o).getMems()) {
				list.add(toJava(m));
			}
			return list;
		} else if (o instanceof BaseRecord) {
			BaseRecord r = (BaseRecord) o;
			JSONObject obj = new JSONObject(true);
			String[] names = r.dataStruct().getFieldNames();
			for (int i = 0; i < names.length; i++) {
				obj.put(names[i], toJava(r.getFieldValue(i)));
			}
			return obj;
		}
		return o;
	}
}
