/*
 * Holds an order info string together with its signature, with plain getters and setters and no
 * other logic.
 */
package com.talneza.molishuwu.model;

public class AlipaySign {

	private String orderInfo;
	private String sign;

	public String getOrderInfo() {
		return orderInfo;
	}

	public void setOrderInfo(String orderInfo) {
		this.orderInfo = orderInfo;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}
}
