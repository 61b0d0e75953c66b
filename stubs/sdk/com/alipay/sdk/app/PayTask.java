// Stand-in for the Alipay SDK (not available here): no Alipay client, so a payment is answered "cancelled" (6001) unless a test says otherwise.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static boolean nextPaid;

	//测试用：下一次支付成功（9000）
	public static void setNextPaid() {
		nextPaid = true;
	}

	public PayTask(Activity activity) {
	}

	public String pay(String payInfo, boolean showLoading) {
		String result = nextPaid ? "resultStatus={9000};memo={};result={" + payInfo + "&success=\"true\"}"
				: "resultStatus={6001};memo={用户中途取消};result={}";
		nextPaid = false;
		return result;
	}
}
