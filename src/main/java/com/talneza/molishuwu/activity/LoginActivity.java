/*
 * Login form for account and password, with a show or hide toggle for the password, QQ and Weixin
 * social login, and forgot-password links for phone and email. The real login work is delegated to
 * LoginUtil, which is built with this activity and the shared "com.umeng.login" social service.
 * onActivityResult passes SSO results to the handler registered for that request code, so that
 * social authorisation can complete. The account field is prefilled from the "UserInfo"
 * preferences key "accountName", which IndexActivity writes after a successful normal login.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.LoginUtil;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

public class LoginActivity extends BaseActivity implements View.OnClickListener
{
	private Context context;
	
	private ImageView eyeImg, qqImg, weixinImg;
	private TextView loginBtn, forgetPhoneText, forgetEmailText;
	private EditText accountNameEdit, passwordEdit;
	
	/**
	 * The same service instance has to be kept, because onActivityResult looks up its SSO handler.
	 */
	private UMSocialService mController;
	private LoginUtil loginUtil;
	
	private String accountName,password;
	private SharedPreferences preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_login);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		
		((TextView) findViewById(R.id.titleText)).setText(R.string.login);
		findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		context = this;
		
		mController = UMServiceFactory.getUMSocialService("com.umeng.login");
		loginUtil = new LoginUtil(this, mController);
		
		preferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
		
		accountNameEdit = (EditText) findViewById(R.id.accountNameEdit);
		passwordEdit = (EditText) findViewById(R.id.passwordEdit);
		eyeImg = (ImageView) findViewById(R.id.eyeImg);
		qqImg = (ImageView) findViewById(R.id.qqImg);
		weixinImg = (ImageView) findViewById(R.id.weixinImg);
		loginBtn = (TextView) findViewById(R.id.loginBtn);
		forgetPhoneText = (TextView) findViewById(R.id.forgetPhoneText);
		forgetEmailText = (TextView) findViewById(R.id.forgetEmailText);

		// The tag holds the visibility state: false means masked. Each tap on eyeImg flips it,
		// along with the icon and the input type.
		eyeImg.setTag(Boolean.valueOf(false));
		accountNameEdit.setText(preferences.getString("accountName", null));
		// Moves the cursor to the end of the prefilled name; with nothing saved the field is empty
		// and the cursor sits at 0.
		accountNameEdit.setSelection(accountNameEdit.getText().length());
		
		eyeImg.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		qqImg.setOnClickListener(this);
		weixinImg.setOnClickListener(this);
		forgetPhoneText.setOnClickListener(this);
		forgetEmailText.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.eyeImg:
				if((Boolean) eyeImg.getTag())
				{
					eyeImg.setTag(Boolean.valueOf(false));
					eyeImg.setImageResource(R.drawable.login_eye_close);
					// The class and password variation together mask the text. The visible branch
					// sets only the visible-password variation.
					passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				else
				{
					eyeImg.setTag(Boolean.valueOf(true));
					eyeImg.setImageResource(R.drawable.login_eye_open);
					passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
				// Keeps the cursor at the end after the input type changes.
				passwordEdit.setSelection(passwordEdit.getText().length());
				break;
			case R.id.loginBtn:
				accountName = accountNameEdit.getText().toString();
				password = passwordEdit.getText().toString();
				// Both fields are read at click time and passed on as typed, including empty
				// strings.
				loginUtil.loginNoraml(accountName, password);
				break;
			case R.id.weixinImg:
				loginUtil.login(ApplicationAttrs.getInstance().getLoginWeixin());
				break;
			case R.id.qqImg:
				loginUtil.login(ApplicationAttrs.getInstance().getLoginQQ());
				break;
			case R.id.forgetPhoneText:
				Intent intent1 = new Intent(context, PhoneCheckActivity.class);
				// Both forgot links pass the type "forgot" and the current account text, under
				// "phone" here and "email" below.
				intent1.putExtra("type", "forgot");
				intent1.putExtra("phone", accountNameEdit.getText().toString());
				startActivity(intent1);
				break;
			case R.id.forgetEmailText:
				Intent intent2 = new Intent(context, EmailCheckActivity.class);
				intent2.putExtra("type", "forgot");
				intent2.putExtra("email", accountNameEdit.getText().toString());
				startActivity(intent2);
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes that do not belong to a social login have no SSO handler, and nothing
		// further happens for them.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if(ssoHandler != null)
		{
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
