/*
 * Drives logins and reports the result on the UI thread. Account and social logins each post to
 * the server on a worker thread, save their identifiers to the "UserInfo" preferences on success,
 * and call loginSuccess. loginSuccess records the login type and loads the user's profile before
 * signalling. MyHandler gets 0 on success, finishing the registered activities and opening
 * MainActivity, or 1 on failure, showing a toast, and always closes the loading dialog. QQ and
 * WeChat logins first authorize through the Umeng social service and read the platform profile.
 */
package com.talneza.molishuwu.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.activity.MainActivity;
import com.talneza.molishuwu.server.MainLoginService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;
import com.umeng.socialize.exception.SocializeException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

//登录：账号密码、QQ、微信
public class LoginUtil {

	private Activity activity;
	private UMSocialService mController;
	private LoadingDialog dialog;
	private MyHandler handler;
	private SharedPreferences preferences;

	public LoginUtil(Activity activity, UMSocialService mController) {
		this.activity = activity;
		this.mController = mController;
		dialog = new LoadingDialog(activity, false, null);
		// The handler is bound to the constructing thread's looper, so the object must be built on
		// a thread that has one, normally the UI thread, where the dialog and toasts are handled.
		handler = new MyHandler(Looper.myLooper());
		preferences = activity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
	}

	//邮箱、用户名、手机号登录
	public void loginNoraml(final String accountName, final String password) {
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, Object> requestMap = new HashMap<String, Object>();
					requestMap.put("accountName", accountName);
					requestMap.put("password", password);
					JSONObject obj = new JSONObject(new MainLoginService().post(activity, "/data/loginByEmailAndUserNameAndPhoneNum", requestMap));
					// Only state 0 counts as success; a non-zero state or any exception falls
					// through to message 1.
					if(obj.getInt("state") == 0) {
						int loginType = ApplicationAttrs.getInstance().getLoginNormal();
						// The account name and password are kept so getMyself can attach them to
						// the loaded UserInfo; commit writes synchronously, which suits this
						// worker thread.
						preferences.edit().putInt("loginType", loginType).putString("accountName", accountName).putString("password", password).commit();
						loginSuccess(loginType);
						// Returning here skips the failure message below, so each attempt sends
						// one message.
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(1);
			}
		}).start();
	}

	//QQ、微信登录：先授权，再取用户资料
	public void login(final int loginType) {
		// Only the QQ code selects QQ; any other value, such as 3, selects WeChat.
		SHARE_MEDIA platform = loginType == ApplicationAttrs.getInstance().getLoginQQ() ? SHARE_MEDIA.QQ : SHARE_MEDIA.WEIXIN;
		mController.doOauthVerify(activity, platform, new UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA platform) {
				Toast.makeText(activity, R.string.umengToastLoginStart, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete(Bundle value, final SHARE_MEDIA platform) {
				final String uid = value.getString("uid");
				// Without a uid the social account cannot be identified, so the flow stops with a
				// failure toast.
				if(uid == null || uid.equals("")) {
					Toast.makeText(activity, R.string.umengToastLoginFail, Toast.LENGTH_SHORT).show();
					return;
				}
				mController.getPlatformInfo(activity, platform, new UMDataListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(int status, Map<String, Object> info) {
						// Status 200 with a non-null map is the only profile result that continues
						// the login.
						if(status != 200 || info == null) {
							Toast.makeText(activity, R.string.umengToastLoginUserFail, Toast.LENGTH_SHORT).show();
							return;
						}
						if(platform == SHARE_MEDIA.QQ) {
							// QQ and WeChat use different names for the nickname and avatar
							// fields; a missing key becomes the text "null" through
							// String.valueOf.
							otherLogin(loginType, uid, String.valueOf(info.get("screen_name")), String.valueOf(info.get("profile_image_url")));
						} else {
							otherLogin(loginType, uid, String.valueOf(info.get("nickname")), String.valueOf(info.get("headimgurl")));
						}
					}
				});
			}

			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				Toast.makeText(activity, R.string.umengToastLoginFail, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				Toast.makeText(activity, R.string.umengToastLoginCanel, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void otherLogin(final int loginType, final String socialID, final String nickName, final String portrait) {
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, Object> requestMap = new HashMap<String, Object>();
					requestMap.put("type", loginType);
					requestMap.put("socialID", socialID);
					requestMap.put("deviceType", "63");
					requestMap.put("nickName", nickName);
					requestMap.put("portrait", portrait);
					JSONObject obj = new JSONObject(new MainLoginService().post(activity, "/data/otherLoginForMoli", requestMap));
					// Here both state 0 and state 1 count as success, as long as msg is present.
					if((obj.getInt("state") == 0 || obj.getInt("state") == 1) && obj.getString("msg") != null) {
						// The social id and profile are saved instead of a password.
						preferences.edit().putInt("loginType", loginType).putString("socialID", socialID).putString("socialNickName", nickName).putString("socialPortrait", portrait).commit();
						loginSuccess(loginType);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(1);
			}
		}).start();
	}

	//登录成功，获取我的信息
	private void loginSuccess(int loginType) {
		// Runs on the worker thread. getMyself blocks, so message 0 is sent only after the profile
		// request has finished, whether or not it succeeded.
		ApplicationAttrs.getInstance().setLoginType(loginType);
		new UserService().getMyself(activity);
		handler.sendEmptyMessage(0);
	}

	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The dialog was shown before each request, so it is dismissed for both outcomes.
			dialog.dismiss();
			if(msg.what == 0) {
				//关闭登录、注册页面，进入首页
				ApplicationAttrs.getInstance().closeAllActivity();
				activity.startActivity(new Intent(activity, MainActivity.class));
			} else {
				Toast.makeText(activity, R.string.loginFail, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
