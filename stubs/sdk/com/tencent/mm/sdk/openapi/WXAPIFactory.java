// Stand-in for the WeChat SDK (not available here): no WeChat client, so a payment is answered "not paid" unless a test says otherwise.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
	private static PayReq lastReq;
	private static boolean nextPaid;

	//测试用：下一次支付成功
	public static void setNextPaid() {
		nextPaid = true;
	}

	//测试用：最近一次发给微信的支付请求
	public static PayReq getLastReq() {
		return lastReq;
	}

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				return true;
			}

			//当作装了支持支付的微信
			public int getWXAppSupportAPI() {
				return 0x22000001;
			}

			//像微信一样，把结果（errCode 0 成功，-2 用户取消）交给应用的 wxapi.WXPayEntryActivity
			public boolean sendReq(PayReq req) {
				lastReq = req;
				Intent intent = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
				intent.putExtra("_wxapi_baseresp_errcode", nextPaid ? 0 : -2);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				nextPaid = false;
				context.startActivity(intent);
				return true;
			}

			//回调界面收到微信的结果
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", -2);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
