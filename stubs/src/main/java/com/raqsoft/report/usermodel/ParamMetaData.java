// Stand-in for the report engine: a report's parameters.
package com.raqsoft.report.usermodel;

import java.util.ArrayList;
import java.util.List;

public class ParamMetaData {
	private List<Param> params = new ArrayList<Param>();

	public void addParam(Param param) {
		params.add(param);
	}

	public int getParamCount() {
		return params.size();
	}

	public Param getParam(int i) {
		return params.get(i);
	}

	/** The parameter of that name, or null. */
	public Param getParam(String name) {
		for (Param p : params) {
			if (p.getParamName().equals(name)) {
				return p;
			}
		}
		return null;
	}
}
