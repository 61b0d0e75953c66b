/*
 * Pulls resultStatus out of a raw payment result made of semicolon-separated key={value} parts; a
 * null or empty input leaves resultStatus null.
 */
package com.talneza.molishuwu.model;

import android.text.TextUtils;

public class AlipayPayResult {

	private String resultStatus;

	//解析支付宝返回：resultStatus={9000};memo={...};result={...}
	public AlipayPayResult(String rawResult) {
		if (TextUtils.isEmpty(rawResult)) {
			return;
		}
		for (String param : rawResult.split(";")) {
			if (param.startsWith("resultStatus")) {
				// Takes the text between the first "{" and the last "}", so "resultStatus={9000}"
				// yields "9000"; a later resultStatus part would overwrite an earlier one.
				resultStatus = param.substring(param.indexOf("{") + 1, param.lastIndexOf("}"));
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
