/*
 * Holds a Creater profile: id, nickname, description and portrait as strings, and book count, sex,
 * friend type, user flag, subscriber count and subscription price as ints. Getters and setters
 * read and write the fields directly with no validation.
 */
package com.talneza.molishuwu.model;

public class Creater {

	private String id;

	private String nickname;

	private String description;

	private String portraitUser;

	/**
	 * Count kept as a plain int; nothing in this class updates it.
	 */
	private int bookSum;

	/**
	 * Numeric codes, 0 by default; their meanings are not defined in this class.
	 */
	private int sex;

	private int friendType;

	private int isUser;

	private int subscribeNum;
	
	/**
	 * Int with no unit or range applied here; 0 by default.
	 */
	private int subscriptPrice;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public int getBookSum() {
        return bookSum;
    }

    public void setBookSum(int bookSum) {
        this.bookSum = bookSum;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getFriendType() {
        return friendType;
    }

    public void setFriendType(int friendType) {
        this.friendType = friendType;
    }

    public int getIsUser() {
        return isUser;
    }

    public void setIsUser(int isUser) {
        this.isUser = isUser;
    }

    public int getSubscribeNum() {
        return subscribeNum;
    }

    public void setSubscribeNum(int subscribeNum) {
        this.subscribeNum = subscribeNum;
    }

    public int getSubscriptPrice() {
        return subscriptPrice;
    }

    public void setSubscriptPrice(int subscriptPrice) {
        this.subscriptPrice = subscriptPrice;
    }
}
