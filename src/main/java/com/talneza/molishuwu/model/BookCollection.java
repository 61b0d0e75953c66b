/*
 * Plain data bean for a book collection with an id, name, owner nickname, time, description, image
 * path and book count, with getters and setters and no logic.
 */
package com.talneza.molishuwu.model;

public class BookCollection {

	private String id;
	private String name;
	private String nickname;
	/**
	 * Kept as the raw string it is given; nothing here parses it into a date.
	 */
	private String time;
	private String description;
	private String img;
	/**
	 * A stored count, not worked out from any list of books in this class.
	 */
	private int bookSum;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public int getBookSum() {
		return bookSum;
	}

	public void setBookSum(int bookSum) {
		this.bookSum = bookSum;
	}
}
