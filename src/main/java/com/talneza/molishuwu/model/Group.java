/*
 * Describes a group by id, name, description and image, with a userID and two int counters, num
 * and newMessageNum.
 */
package com.talneza.molishuwu.model;

public class Group {

	private String id;
	private String groupName;
	private String description;
	private String img;
	/**
	 * Both counters are primitive ints starting at 0, and the class does no incrementing itself,
	 * so callers set fresh values through the setters.
	 */
	private int num;
	private int newMessageNum;
	private String userID;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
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

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public int getNewMessageNum() {
		return newMessageNum;
	}

	public void setNewMessageNum(int newMessageNum) {
		this.newMessageNum = newMessageNum;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}
}
