/*
 * Record that ties an id, a pack path and an int version to a user, given by userID, nickname and
 * portrait string.
 */
package com.talneza.molishuwu.model;

public class BookContentUserRecord {

	private String id;
	private String packPath;
	/**
	 * A primitive int that defaults to 0, so an unset version cannot be told apart from an
	 * explicit 0.
	 */
	private int version;
	private String userID;
	private String nickname;
	private String portraitUser;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPackPath() {
		return packPath;
	}

	public void setPackPath(String packPath) {
		this.packPath = packPath;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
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
}
