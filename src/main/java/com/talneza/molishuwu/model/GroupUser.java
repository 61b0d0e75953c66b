/*
 * Links a user to a group through userID, groupID and adminID, together with an id, nickname,
 * portrait and content string.
 */
package com.talneza.molishuwu.model;

public class GroupUser {

	private String id;
	private String userID;
	private String groupID;
	/**
	 * The three id fields are independent Strings with no cross-checks, so a record may hold any
	 * combination of them, nulls included.
	 */
	private String adminID;
	private String nickname;
	private String portraitUser;
	private String content;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public String getAdminID() {
		return adminID;
	}

	public void setAdminID(String adminID) {
		this.adminID = adminID;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPortraitUser() {
		return portraitUser;
	}

	public void setPortraitUser(String portraitUser) {
		this.portraitUser = portraitUser;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
