/*
 * Records one entry with a time string, int type and payType codes, and an int num.
 */
package com.talneza.molishuwu.model;

public class MainDiamond {

	private String timeStr;
	private int type;
	private int payType;
	/**
	 * num is a plain int that defaults to 0, with no sign or range check on set.
	 */
	private int num;

	public String getTimeStr() {
		return timeStr;
	}

	public void setTimeStr(String timeStr) {
		this.timeStr = timeStr;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPayType() {
		return payType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}
}
