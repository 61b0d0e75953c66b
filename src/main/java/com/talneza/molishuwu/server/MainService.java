/*
 * Gates authenticated POST requests: BaseService's check runs first, and a failed check throws
 * BaseException before any network call is made.
 */
package com.talneza.molishuwu.server;

import android.content.Context;

import java.util.Map;

public class MainService {

	//检查登录状态后POST，请求方式与MainLoginService相同（带cookie）
	public String post(Context context, String url, Map<String, Object> params) throws Exception {
		if(!new BaseService().Check(context)) {
			throw new BaseException();
		}
		return new MainLoginService().post(context, url, params);
	}
}
