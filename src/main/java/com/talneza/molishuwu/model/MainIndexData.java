/*
 * Describes one section with an id, a title, three int flags and a list of Book objects, and can
 * also carry an Android LinearLayout used for display.
 */
package com.talneza.molishuwu.model;

import java.util.ArrayList;
import java.util.List;

import android.widget.LinearLayout;

import com.alibaba.fastjson.annotation.JSONField;

public class MainIndexData {

	private String id;
	private String titleName;
	private int moreBtnFlag;
	private int verticalFlag;
	private int hiddenFlag;
	/**
	 * Starts as an empty list, so a section parsed without books still returns a usable list from
	 * getBookList.
	 */
	private List<Book> bookList = new ArrayList<Book>();
	//横向封面栏，只在客户端使用
	@JSONField(serialize = false, deserialize = false)
	private LinearLayout horizontalLayout;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitleName() {
		return titleName;
	}

	public void setTitleName(String titleName) {
		this.titleName = titleName;
	}

	public int getMoreBtnFlag() {
		return moreBtnFlag;
	}

	public void setMoreBtnFlag(int moreBtnFlag) {
		this.moreBtnFlag = moreBtnFlag;
	}

	public int getVerticalFlag() {
		return verticalFlag;
	}

	public void setVerticalFlag(int verticalFlag) {
		this.verticalFlag = verticalFlag;
	}

	public int getHiddenFlag() {
		return hiddenFlag;
	}

	public void setHiddenFlag(int hiddenFlag) {
		this.hiddenFlag = hiddenFlag;
	}

	public List<Book> getBookList() {
		return bookList;
	}

	public void setBookList(List<Book> bookList) {
		this.bookList = bookList;
	}

	public LinearLayout getHorizontalLayout() {
		return horizontalLayout;
	}

	public void setHorizontalLayout(LinearLayout horizontalLayout) {
		this.horizontalLayout = horizontalLayout;
	}
}
