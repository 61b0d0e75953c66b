/*
 * Mutable record of an id, a row number, a column number and a list of BookContentSeparate
 * entries.
 */
package com.talneza.molishuwu.model;

import java.util.ArrayList;
import java.util.List;

public class BookContentHot {

	private String id;
	private int rowNum;
	private int colNum;
	/**
	 * Starts as an empty ArrayList, so getSeparate returns non-null until setSeparate is given
	 * null. The getter hands out the live list, so callers' edits change this object.
	 */
	private List<BookContentSeparate> separate = new ArrayList<BookContentSeparate>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getRowNum() {
		return rowNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	public int getColNum() {
		return colNum;
	}

	public void setColNum(int colNum) {
		this.colNum = colNum;
	}

	public List<BookContentSeparate> getSeparate() {
		return separate;
	}

	public void setSeparate(List<BookContentSeparate> separate) {
		this.separate = separate;
	}
}
