/*
 * Plain data holder for one banner entry: a type code, a moliID, content, a title and an image
 * path, with getters and setters and no logic. No rule ties the type to the other fields here;
 * every field keeps its Java default until it is set.
 */
package com.talneza.molishuwu.model;

public class Banner {

	private int type;
	private String moliID;
	private String content;
	private String title;
	private String img;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getMoliID() {
		return moliID;
	}

	public void setMoliID(String moliID) {
		this.moliID = moliID;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}
}
