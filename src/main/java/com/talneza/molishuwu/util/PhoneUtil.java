package com.talneza.molishuwu.util;

public class PhoneUtil {

	//大陆11位手机号
	public boolean isPhone(String phone) {
		// Requires eleven digits, a 1 and then 3 to 9, so "13812345678" passes and "12812345678"
		// fails.
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}
}
