// Stand-in for the Umeng social SDK (not available here): a platform handler; there is no QQ/WeChat client to hand work to.
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {
	//加入到友盟SDK的平台列表
	public void addToSocialSDK() {
	}

	//授权界面返回的结果，这里不会出现
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
