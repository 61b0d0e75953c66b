/*
 * Holds a user's account and profile data: ids, account name and password, nickname, sex, age,
 * address, description, portrait, contact details and a time string, plus int counters and a list
 * of BookContentTools entries. Every field is reached through a plain getter and setter pair, with
 * no validation or derived values. The tools list begins empty and is handed out as the live list.
 */
package com.talneza.molishuwu.model;

import java.util.ArrayList;
import java.util.List;

public class UserInfo {

	private String id;
	private String userID;
	private String accountName;
	/**
	 * Kept as a plain String and returned unchanged by getPassword, so any object serialized from
	 * this class carries it as stored.
	 */
	private String password;
	private String nickname;
	private String sex;
	/**
	 * age, moliDiamod, listenDuration and hasEnrollMatch are primitive ints, so each reads 0 when
	 * absent rather than null.
	 */
	private int age;
	private String address;
	private String description;
	private String portraitUser;
	private int moliDiamod;
	private int listenDuration;
	private int hasEnrollMatch;
	/**
	 * An empty ArrayList by default; each BookContentTools element pairs a toolsID with its
	 * toolsCount.
	 */
	private List<BookContentTools> toolsCountList = new ArrayList<BookContentTools>();
	private String timeStr;
	private String phoneNum;
	private String email;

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

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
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

	public int getMoliDiamod() {
		return moliDiamod;
	}

	public void setMoliDiamod(int moliDiamod) {
		this.moliDiamod = moliDiamod;
	}

	public int getListenDuration() {
		return listenDuration;
	}

	public void setListenDuration(int listenDuration) {
		this.listenDuration = listenDuration;
	}

	public int getHasEnrollMatch() {
		return hasEnrollMatch;
	}

	public void setHasEnrollMatch(int hasEnrollMatch) {
		this.hasEnrollMatch = hasEnrollMatch;
	}

	public List<BookContentTools> getToolsCountList() {
		return toolsCountList;
	}

	public void setToolsCountList(List<BookContentTools> toolsCountList) {
		this.toolsCountList = toolsCountList;
	}

	public String getTimeStr() {
		return timeStr;
	}

	public void setTimeStr(String timeStr) {
		this.timeStr = timeStr;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
