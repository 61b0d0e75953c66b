// Stand-in for the Umeng social SDK (not available here): the service configuration.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
	//这里不会打开QQ/微信的授权界面，所以没有哪个requestCode属于授权回调
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
