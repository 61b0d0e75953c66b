/*
 * Holds one comment with a title, its text, an int score, a time string and the author's nickname.
 */
package com.talneza.molishuwu.model;

public class FriendInfoComment {

	private String title;
	private String comment;
	/**
	 * The score is an int with no range check, and timeStr is preformatted text rather than a
	 * date, so neither is validated when set.
	 */
	private int score;
	private String timeStr;
	private String nickname;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getTimeStr() {
		return timeStr;
	}

	public void setTimeStr(String timeStr) {
		this.timeStr = timeStr;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
}
