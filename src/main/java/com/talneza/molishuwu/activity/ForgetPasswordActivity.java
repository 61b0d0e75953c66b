/*
 * Sets a new password for an account named by an "email" or "phone" intent extra. A click starts a
 * worker thread that compares the two password fields, posts to the matching reset endpoint and
 * sends the server's state and message to MyHandler on the creating thread's looper. MyHandler
 * treats -1 as mismatched passwords, 0 as success, 9999 as a local failure, and shows the server
 * message for any other state.
 */
package com.talneza.molishuwu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.server.MainLoginService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.weidgets.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {
	
	private Context context;

	private LoadingDialog dialog;
	/**
	 * Created on the looper of onCreate's thread so that its toasts and dialogs run there.
	 */
	private MyHandler handler;

	private ImageView returnBtn; // 返回按钮
	private TextView titleText; // 标题
	
	private EditText newEdit;//新密码
	private EditText againEdit;//再次输入新密码
	private TextView textBtn;//完成
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_forget_password);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);
		
		context = this;
		
		dialog = new LoadingDialog(context, false, null);
		handler = new MyHandler(Looper.myLooper());

		returnBtn = (ImageView) findViewById(R.id.returnBtn);
		titleText = (TextView) findViewById(R.id.titleText);
		newEdit = (EditText) findViewById(R.id.newEdit);
		againEdit = (EditText) findViewById(R.id.againEdit);
		textBtn = (TextView) findViewById(R.id.textBtn);
		titleText.setText(R.string.forgetPassword);
		
		returnBtn.setOnClickListener(this);
		textBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBtn:
			finish();
			break;
		case R.id.textBtn:
			// Dismissed at the end of MyHandler.handleMessage, whichever result arrives.
			dialog.show();
			new Thread(new Runnable(){

				@Override
				public void run() {
					try{
						//验证密码
						String passwordNew = newEdit.getText().toString();
						String passwordNewAgain = againEdit.getText().toString();
						// A mismatch returns before any request, so the server is never called
						// with unequal passwords.
						if(!passwordNew.equals(passwordNewAgain)){//两次密码不一致
							handler.sendEmptyMessage(-1);
							return;
						}
						
						// The email extra is checked first, so if both extras are present only the
						// email endpoint is used.
						String email = getIntent().getStringExtra("email");
						if(email != null){
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("email", email);
							map.put("passwordNew", newEdit.getText().toString());
							map.put("passwordNewAgain", againEdit.getText().toString());
							String responseStr = new MainLoginService().post(context, "/data/forgot/getNewPassword", map);
							JSONObject responseJson = new JSONObject(responseStr);
							Message msg = new Message();
							msg.what = responseJson.getInt("state");//状态
							// The server message is kept so that MyHandler can show it for states
							// other than 0 and 9999.
							msg.obj = responseJson.getString("msg");//信息
							handler.sendMessage(msg);
							return;
						}
						
						String phone = getIntent().getStringExtra("phone");
						if(phone != null){
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("phone", phone);
							map.put("passwordNew", newEdit.getText().toString());
							// The phone endpoint receives only the new password, not the repeated
							// one.
							String responseStr = new MainLoginService().post(context, "/data/forgot/getNewPasswordByPhone", map);
							JSONObject responseJson = new JSONObject(responseStr);
							Message msg = new Message();
							msg.what = responseJson.getInt("state");//状态
							msg.obj = responseJson.getString("msg");//信息
							handler.sendMessage(msg);
							return;
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					// Reached when neither extra is present or when the request or parsing throws,
					// because each successful path returns before this line.
					handler.sendEmptyMessage(9999);
				}
				
			}).start();
			break;
		}

	}
	
	private class MyHandler extends Handler{

		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == -1){//两次密码不一致
				Toast.makeText(context, R.string.forgetPasswordError, Toast.LENGTH_SHORT).show();
			}else if(msg.what == 0){
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setCancelable(false);
				alertDialog.show();
				Window window = alertDialog.getWindow();
				window.setContentView(R.layout.alert_dialog_more);
				TextView titleCaption = (TextView)window.findViewById(R.id.titleText);
				titleCaption.setText(R.string.forgetPasswordSuccessTitile);
				TextView moreText = (TextView)window.findViewById(R.id.moreText);
				moreText.setGravity(Gravity.CENTER);
				moreText.setText(R.string.forgetPasswordSuccessMore);
				
				window.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {  
					public void onClick(View v) {
						// On confirmation, closeAllActivity runs before the login screen opens and
						// this screen finishes, so the user returns to a fresh login.
						ApplicationAttrs.getInstance().closeAllActivity();
						startActivity(new Intent(context, LoginActivity.class));
						finish();
					}
				});
				window.findViewById(R.id.noBtn).setVisibility(View.GONE);
			}else if(msg.what == 9999){
				Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_SHORT).show();
			}else{
				// Any other state shows the text the server returned in "msg".
				Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
			}
			dialog.dismiss();
		}
	}
}
