/*
 * Entry screen that offers account login, sign-up, QQ and WeChat login through LoginUtil, and
 * guest login. Guest login runs on a worker thread: it reads the device MAC address and posts it
 * with deviceType 65 to "/data/visitorLogin". When the reply has an "id", it saves the guest login
 * type to the "UserInfo" preferences and to ApplicationAttrs, fetches the user's own profile and
 * sends message 0. MyHandler then opens MainActivity and closes this screen on 0, warns about the
 * network on 2, and shows a failure toast for anything else. onActivityResult passes activity
 * results to the Umeng SSO handler so the social login flows can finish.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.server.MainLoginService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.LoginUtil;
import com.talneza.molishuwu.util.MacUtil;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener {
	private Context context;
	private LoadingDialog dialog;
	/**
	 * Created on the looper of onCreate, so the guest-login thread reports its outcome back to the
	 * UI thread through it.
	 */
	private MyHandler handler;

	private UMSocialService mController;
	private LoginUtil loginUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		context = this;
		dialog = new LoadingDialog(context, false, null);
		handler = new MyHandler(Looper.myLooper());

		// The same Umeng service instance is handed to LoginUtil and later queried in
		// onActivityResult, so both sides work with one configuration.
		mController = UMServiceFactory.getUMSocialService("com.umeng.login");
		loginUtil = new LoginUtil(this, mController);

		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_regist).setOnClickListener(this);
		findViewById(R.id.guestText).setOnClickListener(this);
		findViewById(R.id.qqImage).setOnClickListener(this);
		findViewById(R.id.weixinImage).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_login:
			startActivity(new Intent(context, LoginActivity.class));
			break;
		case R.id.btn_regist:
			startActivity(new Intent(context, SignUpActivity.class));
			break;
		case R.id.qqImage:
			loginUtil.login(ApplicationAttrs.getInstance().getLoginQQ());
			break;
		case R.id.weixinImage:
			loginUtil.login(ApplicationAttrs.getInstance().getLoginWeixin());
			break;
		case R.id.guestText:
			// The dialog is shown before the thread starts, and the handler dismisses it on every
			// message, so each path through the thread has to send exactly one message.
			dialog.show();
			//游客登录
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String mac = new MacUtil().getAddress(context);
						// Without a MAC address no request is made; message 2 shows the
						// welcomeGuestWifi toast.
						if(mac == null) {
							handler.sendEmptyMessage(2);
							return;
						}
						Map<String, Object> requestMap = new HashMap<String, Object>();
						requestMap.put("mac", mac);
						// The device type number is sent as given.
						requestMap.put("deviceType", 65);
						JSONObject obj = new JSONObject(new MainLoginService().post(context, "/data/visitorLogin", requestMap));
						// If the reply has no "id", getString throws, which falls to the catch and
						// ends in message 1.
						if(obj.getString("id") != null) {
							int loginType = ApplicationAttrs.getInstance().getLoginGuset();
							// The login type is written to preferences so it survives a restart,
							// and is also set in memory on the next line for the current session.
							getSharedPreferences("UserInfo", MODE_PRIVATE).edit().putInt("loginType", loginType).commit();
							ApplicationAttrs.getInstance().setLoginType(loginType);
							// Runs on this worker thread, so message 0 is sent only after this
							// call returns.
							new UserService().getMyself(context);
							handler.sendEmptyMessage(0);
							return;
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
					// Reached after any exception, or whenever the success branch does not return,
					// and signals failure.
					handler.sendEmptyMessage(1);
				}
			}).start();
			break;
		}
	}

	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissed before branching, so the dialog closes whatever the outcome.
			dialog.dismiss();
			if(msg.what == 0) {
				startActivity(new Intent(context, MainActivity.class));
				finish();
			} else if(msg.what == 2) {
				Toast.makeText(context, R.string.welcomeGuestWifi, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// getSsoHandler returns null for request codes that do not belong to an Umeng SSO flow,
		// and those results are skipped.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if(ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
