/*
 * Describes one coupon entry with an id, name, discount and ending-time text, plus int type and
 * used codes.
 */
package com.talneza.molishuwu.model;

public class BookCouponsType {

	private String id;
	private String couponsName;
	/**
	 * Discount and ending time are kept as Strings, so no arithmetic or date parsing happens here;
	 * callers must parse them if they need numbers or times.
	 */
	private String couponsDiscount;
	private String endingTimeStr;
	private int couponsType;
	/**
	 * An int code rather than a boolean, and 0 when it has never been set.
	 */
	private int isUsed;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCouponsName() {
		return couponsName;
	}

	public void setCouponsName(String couponsName) {
		this.couponsName = couponsName;
	}

	public String getCouponsDiscount() {
		return couponsDiscount;
	}

	public void setCouponsDiscount(String couponsDiscount) {
		this.couponsDiscount = couponsDiscount;
	}

	public String getEndingTimeStr() {
		return endingTimeStr;
	}

	public void setEndingTimeStr(String endingTimeStr) {
		this.endingTimeStr = endingTimeStr;
	}

	public int getCouponsType() {
		return couponsType;
	}

	public void setCouponsType(int couponsType) {
		this.couponsType = couponsType;
	}

	public int getIsUsed() {
		return isUsed;
	}

	public void setIsUsed(int isUsed) {
		this.isUsed = isUsed;
	}
}
