/*
 * Receives the payment response that the WeChat SDK delivers through this activity's launch intent
 * and toasts when the payment did not succeed. It then rebroadcasts the raw error code as extra
 * "state" on action "WeixinPayResult" and closes itself.
 */
package com.talneza.molishuwu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

//微信支付结果回调：把结果广播给MainSettingBuyActivity
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The API object must exist before handleIntent, which reads the launch intent and calls
		// back onReq or onResp on this handler.
		api = WXAPIFactory.createWXAPI(this, getString(R.string.appWeiXinID), false);
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	//errCode：0 成功，-1 错误，-2 用户取消；没付成功就提示
	@Override
	public void onResp(BaseResp resp) {
		if (resp.errCode != 0) {
			Toast.makeText(this, resp.errCode == -2 ? R.string.MainSettingBuyPayCancel : R.string.MainSettingBuyPayNo, Toast.LENGTH_SHORT).show();
		}
		Intent intent = new Intent("WeixinPayResult");
		intent.putExtra("state", resp.errCode);
		sendBroadcast(intent);
		finish();
	}
}
