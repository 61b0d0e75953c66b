/*
 * Changes the user's password by checking the three inputs locally and then posting them on a
 * worker thread. On state 0 the worker also posts to /data/exit before reporting back. The handler
 * on the main looper then clears the saved password and login type, resets the app state and
 * starts WelcomeActivity. State 1 means the old password was wrong, and every other state shows a
 * generic failure.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.weidgets.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 修改用户密码
 */
public class ModifyUserPasswordActivity extends BaseActivity implements OnClickListener{
	private EditText oldEdit,newEdit,againEdit;
	/**
	 * Kept in fields so the worker thread reads the values captured when submit was clicked.
	 */
	private String oldPassword,newPassword,newPasswordConfirm;
	private Context context;
	private Button submitBtn;
	private ModifyUserPasswordHandler modifyUserPasswordHandler;
	private LoadingDialog dialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_modify_password);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		
		findViewById(R.id.returnBtn).setOnClickListener(this);
		((TextView)findViewById(R.id.titleText)).setText(R.string.modifyPassword);
		context = ModifyUserPasswordActivity.this;
		dialog = new LoadingDialog(ModifyUserPasswordActivity.this, false, null);
		modifyUserPasswordHandler = new ModifyUserPasswordHandler(Looper.myLooper());
		
		oldEdit = (EditText)findViewById(R.id.oldEdit);
		newEdit = (EditText)findViewById(R.id.newEdit);
		againEdit = (EditText)findViewById(R.id.againEdit);
		submitBtn = (Button)findViewById(R.id.submitBtn);
		submitBtn.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.returnBtn:
			finish();
			break;
		case R.id.submitBtn:
			//判断密码输入
			oldPassword = oldEdit.getText().toString();
			newPassword = newEdit.getText().toString();
			newPasswordConfirm = againEdit.getText().toString();
			// The empty check comes before the mismatch check, so new "abc" with confirmation ""
			// shows the input toast, not the mismatch toast.
			if(oldPassword.equals("") ||newPassword.equals("") || newPasswordConfirm.equals("")){
				//密码输入为空
				Toast.makeText(ModifyUserPasswordActivity.this, R.string.toastInput, Toast.LENGTH_SHORT).show();
			}else if(!newPassword.equals(newPasswordConfirm)){
				//密码输入不一致
				Toast.makeText(ModifyUserPasswordActivity.this, R.string.modifyPasswordToastError, Toast.LENGTH_SHORT).show();
			}else{
				dialog.show();
				new Thread(new Runnable(){
					@Override
					public void run() {
						try{
							MainService service = new MainService();
							Map<String,Object> requestMap = new HashMap<String,Object>();
							requestMap.put("oldPW", oldPassword);
							requestMap.put("newPW1", newPassword);
							requestMap.put("newPW2", newPasswordConfirm);
							// By this point both new entries are equal, yet both are still sent
							// under separate keys.
							String result = service.post(context, "/data/appuser/password", requestMap);
							JSONObject json = new JSONObject(result);
							int state = json.getInt("state");
							
							if(state == 0){
								//修改密码成功，注销sessionId
								new MainService().post(context, "/data/exit", null);
							}
							modifyUserPasswordHandler.sendEmptyMessage(state);
						}catch(Exception e){
							e.printStackTrace();
							// -1 matches neither 0 nor 1, so the generic failure toast is shown.
							modifyUserPasswordHandler.sendEmptyMessage(-1);
						}
					}
					
				}).start();
				
			}
			break;
		}
		
	}
	
	
	private class ModifyUserPasswordHandler extends Handler{
		public ModifyUserPasswordHandler(Looper lopper){
			super(lopper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				//修改密码成功，sessionId已注销
				//清除登陆信息
				SharedPreferences sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
				Editor edit = sp.edit();
				// Nulls the stored password and sets loginType to -1 in the "UserInfo"
				// preferences; commit writes them synchronously before navigation starts.
				edit.putString("password", null);
				edit.putInt("loginType", -1);
				edit.commit();
				
				Toast.makeText(context, R.string.modifyPasswordToastSuccess, Toast.LENGTH_SHORT).show();
				
				ApplicationAttrs.getInstance().resetApp();
				
				Intent intent = new Intent(context,WelcomeActivity.class);
				// This activity is not finished here; WelcomeActivity is started on top of it.
				startActivity(intent);
				
			}else if(msg.what == 1){
				//原密码错误
				Toast.makeText(context, R.string.modifyPasswordToastOld, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_SHORT).show();
			}
			// Runs for every outcome, after the toast has been shown.
			dialog.dismiss();
		}
	}
}
