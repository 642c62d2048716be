// Stand-in for the report engine: a cell.
package com.raqsoft.report.usermodel;

import com.quatafen.common.IByteMap;

public interface INormalCell {
	Object getValue();

	void setValue(Object value);

	/** Key 40 is the expression without "="; null for a constant. */
	IByteMap getExpMap();

	boolean isMerged();

	Area getMergedArea();
}
