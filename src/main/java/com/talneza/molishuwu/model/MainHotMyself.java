/*
 * Holds an item with id, imageID, row and column numbers, book name, time, image path and book
 * type, plus a list of BookContentSeparate entries. It repeats the id, rowNum, colNum and separate
 * fields of BookContentHot and adds the book and image details.
 */
package com.talneza.molishuwu.model;

import java.util.ArrayList;
import java.util.List;

public class MainHotMyself {

	private String id;
	private String imageID;
	/**
	 * Row and column are primitive ints that default to 0, so an unset position reads as 0 rather
	 * than null.
	 */
	private int rowNum;
	private int colNum;
	private String bookName;
	private String time;
	private String imagePath;
	private int bookType;
	/**
	 * An empty ArrayList at construction; getSeparate exposes the live list, so changes to it are
	 * seen by every holder of this object.
	 */
	private List<BookContentSeparate> separate = new ArrayList<BookContentSeparate>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImageID() {
		return imageID;
	}

	public void setImageID(String imageID) {
		this.imageID = imageID;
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

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public int getBookType() {
		return bookType;
	}

	public void setBookType(int bookType) {
		this.bookType = bookType;
	}

	public List<BookContentSeparate> getSeparate() {
		return separate;
	}

	public void setSeparate(List<BookContentSeparate> separate) {
		this.separate = separate;
	}
}
