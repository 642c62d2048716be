// Stand-in for the report engine: a cell: a constant or an expression, and its merged area.
package com.raqsoft.report.usermodel;

import com.quatafen.common.IByteMap;

/** The cell is also its own expression map: key 40 is the expression. */
public class NormalCell implements INormalCell, IByteMap {
	private Object value;
	private String exp;
	private Area mergedArea;

	public NormalCell() {
	}

	/** A copy of cell moved down by rowShift rows, its merged area with it. */
	public NormalCell(NormalCell cell, int rowShift) {
		value = cell.value;
		exp = cell.exp;
		Area a = cell.mergedArea;
		mergedArea = a == null ? null : new Area(a.getBeginRow() + rowShift, a.getBeginCol(), a.getEndRow() + rowShift, a.getEndCol());
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	public IByteMap getExpMap() {
		return exp == null ? null : this;
	}

	public boolean containsKey(byte key) {
		return key == 40;
	}

	public Object get(byte key) {
		return key == 40 ? exp : null;
	}

	public boolean isMerged() {
		return mergedArea != null;
	}

	public Area getMergedArea() {
		return mergedArea;
	}

	public void setMergedArea(Area mergedArea) {
		this.mergedArea = mergedArea;
	}
}
