// Stand-in for the script engine's sequence: a 1-based list with sum, the aggregate scripts call.
package com.quatafen.dm;

import com.quatafen.expression.Expression;

import java.util.ArrayList;
import java.util.List;

public class Sequence {
	protected List<Object> mems = new ArrayList<Object>();

	public Sequence() {
	}

	public Sequence(Object[] values) {
		for (Object o : values) {
			mems.add(o);
		}
	}

	public void add(Object o) {
		mems.add(o);
	}

	public Object get(int i) {
		return mems.get(i - 1);
	}

	public int length() {
		return mems.size();
	}

	public List<Object> getMems() {
		return mems;
	}

	public Object[] toArray() {
		return mems.toArray();
	}

	/** The members' structure when they are records, else null. */
	public DataStruct dataStruct() {
		if (!mems.isEmpty() && mems.get(0) instanceof BaseRecord) {
			return ((BaseRecord) mems.get(0)).dataStruct();
		}
		return null;
	}

	public Object sum() {
		Object sum = null;
		for (Object o : mems) {
			if (o != null) {
				sum = sum == null ? o : Expression.add(sum, o);
			}
		}
		return sum;
	}

	public String toString() {
		return mems.toString();
	}
}
