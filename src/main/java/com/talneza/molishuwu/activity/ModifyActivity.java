/*
 * Account screen that shows the nickname, phone and email from the shared user info and opens a
 * separate screen for each editable item. onResume reads ApplicationAttrs every time the screen
 * returns to the foreground, so changes made on the child screens appear without a reload. The
 * phone and email cached there decide in onClick whether PhoneCheckActivity or EmailCheckActivity
 * opens in "binding" or "modify" mode.
 */
package com.talneza.molishuwu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.UserInfo;
import com.talneza.molishuwu.util.ApplicationAttrs;

/**
 * 账号管理
 */
public class ModifyActivity extends BaseActivity implements View.OnClickListener {
	private TextView nickText, phoneText, emailText;
	/**
	 * Cached by onResume and read by onClick; null and the empty string both mean nothing is
	 * bound.
	 */
	private String phone, email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_modify);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		((TextView) findViewById(R.id.titleText)).setText(R.string.modify);
		nickText = (TextView) findViewById(R.id.nickText);
		phoneText = (TextView) findViewById(R.id.phoneText);
		emailText = (TextView) findViewById(R.id.emailText);

		findViewById(R.id.returnBtn).setOnClickListener(this);
		findViewById(R.id.infoLayout).setOnClickListener(this);
		findViewById(R.id.passwordLayout).setOnClickListener(this);
		findViewById(R.id.portraitLayout).setOnClickListener(this);
		findViewById(R.id.phoneLayout).setOnClickListener(this);
		findViewById(R.id.emailLayout).setOnClickListener(this);
	}

	//绑定或修改后回到这里，刷新信息
	@Override
	protected void onResume() {
		super.onResume();
		// Read again on every resume rather than in onCreate, so a value bound or changed on a
		// child screen shows as soon as the user comes back.
		UserInfo info = ApplicationAttrs.getInstance().getUserInfo();
		phone = info.getPhoneNum();
		email = info.getEmail();
		nickText.setText(info.getNickname());
		// A null or empty phone shows a placeholder string instead of a blank field; the email
		// line below follows the same rule.
		phoneText.setText(phone == null || phone.equals("") ? getString(R.string.modifyPhoneNone) : phone);
		emailText.setText(email == null || email.equals("") ? getString(R.string.modifyEmailNone) : email);
	}

	@Override
	public void onClick(View v) {
		// Only the phone and email branches build an Intent with extras; the other rows start
		// their screens directly.
		Intent intent;
		switch(v.getId()) {
		case R.id.returnBtn:
			finish();
			break;
		case R.id.infoLayout:
			startActivity(new Intent(this, ModifyUserInfoActivity.class));
			break;
		case R.id.passwordLayout:
			startActivity(new Intent(this, ModifyUserPasswordActivity.class));
			break;
		case R.id.portraitLayout:
			startActivity(new Intent(this, ModifyUserPortraitActivity.class));
			break;
		case R.id.phoneLayout:
			intent = new Intent(this, PhoneCheckActivity.class);
			// With no phone bound the check screen gets type "binding" and no phone extra, so
			// there is no old number to verify first.
			if(phone == null || phone.equals("")) {
				intent.putExtra("type", "binding");
				intent.putExtra("title", getString(R.string.modifyPhone));
			} else {
				//先验证原手机，再绑定新手机
				intent.putExtra("type", "modify");
				intent.putExtra("title", getString(R.string.modifyPhoneCheck));
				// The current number travels with the intent so the check screen knows which phone
				// to verify before a new one is bound.
				intent.putExtra("phone", phone);
			}
			startActivity(intent);
			break;
		case R.id.emailLayout:
			intent = new Intent(this, EmailCheckActivity.class);
			// Mirrors the phone branch: null or empty email means "binding" with no email extra;
			// otherwise "modify" with the current address.
			if(email == null || email.equals("")) {
				intent.putExtra("type", "binding");
				intent.putExtra("title", getString(R.string.modifyEmail));
			} else {
				//先验证原邮箱，再绑定新邮箱
				intent.putExtra("type", "modify");
				intent.putExtra("title", getString(R.string.modifyEmailCheck));
				intent.putExtra("email", email);
			}
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Swaps in the view_null layout before the base teardown, which detaches this screen's
		// views from the window.
		setContentView(R.layout.view_null);
		super.onDestroy();
	}
}
