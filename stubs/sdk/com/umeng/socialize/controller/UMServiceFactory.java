// Stand-in for the Umeng social SDK (not available here): no QQ/WeChat on this machine, so a share is not made and sign-in gives no account unless a test says otherwise.
package com.umeng.socialize.controller;

import java.util.Map;

import android.content.Context;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.BaseShareContent;

public class UMServiceFactory {
	//友盟的成功码是200，40000表示取消
	private static final int FAIL = 40000;
	private static int shareResult = FAIL;
	private static String uid;
	private static Map<String, Object> info;

	public static UMSocialService getUMSocialService(String descriptor) {
		return new Service();
	}

	//测试用：下一次分享回调的状态码（200为分享成功）
	public static void setShareResult(int eCode) {
		shareResult = eCode;
	}

	//测试用：下一次QQ/微信登录得到的账号，uid放在授权结果的"uid"里，info为getPlatformInfo返回的用户资料
	public static void setAccount(String accountUid, Map<String, Object> accountInfo) {
		uid = accountUid;
		info = accountInfo;
	}

	private static class Service implements UMSocialService {
		private SocializeConfig config = new SocializeConfig();
		private BaseShareContent shareMedia;

		public SocializeConfig getConfig() {
			return config;
		}

		public void setShareMedia(BaseShareContent media) {
			shareMedia = media;
		}

		/**
		 * Answers at once with the code a test set, then resets it to 40000; the Umeng SDK instead
		 * opens the platform's client and reports the user's actual outcome.
		 */
		public void postShare(Context context, SHARE_MEDIA platform, SnsPostListener listener) {
			int eCode = shareResult;
			shareResult = FAIL;
			listener.onStart();
			listener.onComplete(platform, eCode, new SocializeEntity());
		}

		public void doOauthVerify(Context context, SHARE_MEDIA platform, UMAuthListener listener) {
			listener.onStart(platform);
			if (uid == null) {
				listener.onError(new SocializeException("没有安装" + platform), platform);
				return;
			}
			Bundle value = new Bundle();
			value.putString("uid", uid);
			listener.onComplete(value, platform);
		}

		public void getPlatformInfo(Context context, SHARE_MEDIA platform, UMDataListener listener) {
			Map<String, Object> data = info;
			uid = null;
			info = null;
			listener.onStart();
			listener.onComplete(data == null ? FAIL : 200, data);
		}
	}
}
