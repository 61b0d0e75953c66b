/*
 * Holds another user's otherID, nickname, description, portrait string, a time and a message, all
 * Strings with trivial accessors.
 */
package com.talneza.molishuwu.model;

public class Friend {

	private String otherID;
	private String nickname;
	private String description;
	private String portraitUser;
	/**
	 * The time is kept as text, so ordering by it is lexical unless a caller parses it first.
	 */
	private String time;
	private String message;

	public String getOtherID() {
		return otherID;
	}

	public void setOtherID(String otherID) {
		this.otherID = otherID;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPortraitUser() {
		return portraitUser;
	}

	public void setPortraitUser(String portraitUser) {
		this.portraitUser = portraitUser;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
