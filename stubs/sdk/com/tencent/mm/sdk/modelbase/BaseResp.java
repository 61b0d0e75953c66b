// Stand-in for the WeChat SDK (not available here): WeChat's answer to a request (errCode 0 成功, -2 用户取消).
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
	public int errCode;
}
