/*
 * Verifies an email address with a code the server sends, then acts according to the "type" extra:
 * it opens sign-up or password reset, saves the address to the user's profile, or chains a second
 * run of this screen to change the address. Each request runs on a new worker thread, which
 * reports an integer state to one of three Handlers on the creating thread's looper. Those
 * Handlers update the views, dismiss the shared loading dialog and navigate. A successful send
 * starts a 60-second countdown in which TimeHandler re-posts itself once a second, and the "get
 * code" label cannot be clicked until the countdown ends.
 */
package com.talneza.molishuwu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.server.MainLoginService;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.EmailUtil;
import com.talneza.molishuwu.util.MethodUtil;
import com.talneza.molishuwu.weidgets.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EmailCheckActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Adds a token to the send-code request.
	 */
	private MethodUtil methodUtil = new MethodUtil();
	
	private Context context;

	private LoadingDialog dialog;
	/**
	 * Together with the three handlers below, it is created in onCreate on the same looper, so
	 * every handleMessage runs on that thread and may touch the views.
	 */
	private TimeHandler handler;//倒计时
	private GetCaptchaHandler getCaptchaHandler;
	private BindingHandler bindingHandler;
	private VerifyHandler verifyHandler;

	private ImageView returnBtn; // 返回按钮
	private TextView titleText; // 标题
	
	/**
	 * Compared against "signUp", "forgot", "binding", "modify" and "modifyFinish" to decide the
	 * availability pre-check, the save step and the next screen.
	 */
	private String type;//类型
	
	private EditText emailEdit;//邮箱
	private EditText codeEdit;//验证码
	private TextView getCodeText;//获取验证码
	private TextView textBtn;//下一步
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_email_check);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);
		
		context = this;
		// The caller must supply this extra, because type.equals is called on it below without a
		// null check.
		type = getIntent().getStringExtra("type");//获得不同的类型
		
		// Shared by both requests: shown before each worker starts and dismissed by whichever
		// handler receives the result.
		dialog = new LoadingDialog(context, false, null);
		
		handler = new TimeHandler(Looper.myLooper());
		getCaptchaHandler = new GetCaptchaHandler(Looper.myLooper());
		bindingHandler = new BindingHandler(Looper.myLooper());
		verifyHandler = new VerifyHandler(Looper.myLooper());

		returnBtn = (ImageView) findViewById(R.id.returnBtn);
		titleText = (TextView) findViewById(R.id.titleText);
		emailEdit = (EditText) findViewById(R.id.emailEdit);
		codeEdit = (EditText) findViewById(R.id.codeEdit);
		getCodeText = (TextView) findViewById(R.id.getCodeText);
		textBtn = (TextView) findViewById(R.id.textBtn);

		// A caller-supplied "title" extra replaces the default title.
		if(getIntent().getStringExtra("title") == null){
			titleText.setText(R.string.emailCheck);
		}else{
			titleText.setText(getIntent().getStringExtra("title"));
		}
		
		EmailUtil emailUtil = new EmailUtil();
		// The passed address is prefilled only if isEmail accepts it, and the cursor is placed at
		// its end.
		if(emailUtil.isEmail(getIntent().getStringExtra("email"))){
			emailEdit.setText(getIntent().getStringExtra("email"));
			emailEdit.setSelection(emailEdit.getText().length());
		}

		//修改邮箱，邮箱不能更改
		if(type.equals("modify")){
			emailEdit.setEnabled(false);
		}
		
		returnBtn.setOnClickListener(this);
		getCodeText.setOnClickListener(this);
		textBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBtn:
			finish();
			break;
			
		case R.id.textBtn:
			dialog.show();
			//验证验证码
			new Thread(new Runnable(){

				@Override
				public void run() {
					try{
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("email", emailEdit.getText().toString());
						map.put("qrCode", codeEdit.getText().toString());
						// The email and code pair is checked first, and state 0 means the code
						// matched.
						String responseStr = new MainLoginService().post(context, "/data/moli/checkEmailCode", map);
						JSONObject responseJson = new JSONObject(responseStr);
						int state = responseJson.getInt("state");//状态
						// For "binding" and "modifyFinish", a correct code is followed by saving
						// the address. Every other case, including a wrong code for those two
						// types, goes to VerifyHandler.
						if(state == 0 && (type.equals("binding") || type.equals("modifyFinish"))){//验证成功并且为绑定邮箱或修改邮箱完成
							map = new HashMap<String, Object>();
							map.put("email", emailEdit.getText().toString());
							responseStr = new MainService().post(context, "/data/appuser/save", map);
							responseJson = new JSONObject(responseStr);
							state = responseJson.getInt("state");//状态
							if(state == 0){//绑定成功，重新获取我的信息
								UserService userService = new UserService();
								// Refreshes the user's own profile so the saved address is picked
								// up.
								userService.getMyself(context);
							}
							bindingHandler.sendEmptyMessage(state);
						}else{
							verifyHandler.sendEmptyMessage(state);
						}
					}catch(Exception e){
						e.printStackTrace();
						// Network or JSON failures become -1, which VerifyHandler treats like any
						// non-zero state as a failed check.
						verifyHandler.sendEmptyMessage(-1);
					}
				}
				
			}).start();
			break;

		case R.id.getCodeText:
			final String email = emailEdit.getText().toString();
			EmailUtil emailUtil = new EmailUtil();
			// An address that fails isEmail only shows a toast, with no request and no loading
			// dialog.
			if(emailUtil.isEmail(email)){//如果是邮箱，获取验证码
				dialog.show();
				new Thread(new Runnable(){
	
					@Override
					public void run() {
						try{
							// Types that introduce a new address ask the server first whether the
							// address is usable. Any non-zero state stops here with -1, which
							// opens the "email unavailable" dialog.
							if(type.equals("signUp") || type.equals("binding") || type.equals("modifyFinish")){//如果是注册、绑定或修改邮箱完成，先验证邮箱是否可用
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("email", email);
								String returnResponse = new MainLoginService().post(context, "/data/appuser/isEmailSignUp", map);
								final JSONObject responseJson = new JSONObject(returnResponse);
								int state = responseJson.getInt("state");//状态
								if(state != 0){//邮箱不可用
									getCaptchaHandler.sendEmptyMessage(-1);
									return;
								}
							}
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("email", email);
							// Sends a fixed app type together with the token.
							map.put("appType", "mlsw");//应用类型
							methodUtil.addToken(context, map);//添加令牌
							String responseStr = new MainLoginService().post(context, "/data/moli/sendEmailCode", map);
							JSONObject responseJson = new JSONObject(responseStr);
							int state = responseJson.getInt("state");//状态
							//发送邮件结果
							getCaptchaHandler.sendEmptyMessage(state);
						}catch(Exception e){
							e.printStackTrace();
							// 9999 reaches GetCaptchaHandler's last branch, which shows the
							// generic send-failure toast.
							getCaptchaHandler.sendEmptyMessage(9999);//发送失败
						}	
					}
					
				}).start();
			}else{
				Toast.makeText(context, R.string.toastEmail, Toast.LENGTH_SHORT).show();
			}
			
			break;
		}

	}
	
	//获取验证码Handler
	private class GetCaptchaHandler extends Handler{

		public GetCaptchaHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// -1 comes only from the availability pre-check.
			if(msg.what == -1){//邮箱不可用
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setCancelable(false);
				alertDialog.show();
				Window window = alertDialog.getWindow();
				window.setContentView(R.layout.alert_dialog);
				TextView titleCaption = (TextView)window.findViewById(R.id.titleText);
				titleCaption.setText(R.string.SignUpToastFailEmail);
				
				window.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {  
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});
				window.findViewById(R.id.noBtn).setVisibility(View.GONE);
			}else if(msg.what == 0){//发送成功
				// Starts the countdown at 60: TimeHandler shows 60, posts 59 after one second, and
				// so on. When 0 arrives after about 60 seconds, the label is restored. Making the
				// label unclickable blocks a second send during that time.
				handler.sendEmptyMessage(60);//60秒间隔时间
				getCodeText.setClickable(false);
			}else{//发送失败
				Toast.makeText(context, R.string.emailCheckSendFail, Toast.LENGTH_SHORT).show();
			}
			// Reached on every branch, so the loading dialog shown before the request always
			// closes.
			dialog.dismiss();
		}
	}
	
	private class TimeHandler extends Handler{

		public TimeHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each tick shows the seconds left and posts the next lower value after 1000 ms. For
			// example, 2 shows "2" and posts 1, 1 posts 0, and 0 restores the label and re-enables
			// clicks.
			if(msg.what > 0){//显示倒计时
				getCodeText.setText(String.format(getString(R.string.emailCheckSendTimeRemain), msg.what));
				handler.sendEmptyMessageDelayed(msg.what - 1, 1000);
			}else{//倒计时结束
				getCodeText.setText(R.string.emailCheckGet);
				getCodeText.setClickable(true);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Drops any pending countdown message so that no tick runs after the activity is
		// destroyed.
		handler.removeCallbacksAndMessages(null);//停止倒计时
		super.onDestroy();
	}
	
	//验证邮箱验证码Handler
	private class VerifyHandler extends Handler{

		public VerifyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){//验证成功
				Intent intent = null;
				// Sign-up and forgot-password forward the verified address to the next screen.
				if(type.equals("signUp")){//注册
					intent = new Intent(context, SignUpInfoActivity.class);
					intent.putExtra("email", emailEdit.getText().toString());
				}else if(type.equals("forgot")){//忘记密码
					intent = new Intent(context, ForgetPasswordActivity.class);
					intent.putExtra("email", emailEdit.getText().toString());
				}else if(type.equals("modify")){//修改邮箱（修改原始邮箱）
					finish();
					intent = new Intent(context, EmailCheckActivity.class);
					intent.putExtra("type", "modifyFinish");//类型
				}
				
				startActivity(intent);
			}else{//验证失败
				Toast.makeText(context, R.string.emailCheckCheckFail, Toast.LENGTH_SHORT).show();
			}
			dialog.dismiss();
		}
	}
	
	//绑定邮箱Handler
	private class BindingHandler extends Handler{

		public BindingHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Address saved: a non-cancelable dialog whose OK button also closes this activity.
			if(msg.what == 0){//绑定成功
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setCancelable(false);
				alertDialog.show();
				Window window = alertDialog.getWindow();
				window.setContentView(R.layout.alert_dialog);
				TextView titleCaption = (TextView)window.findViewById(R.id.titleText);
				titleCaption.setText(R.string.modifyEmailFinish);
				
				window.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {  
					public void onClick(View v) {
						alertDialog.dismiss();
						finish();
					}
				});
				window.findViewById(R.id.noBtn).setVisibility(View.GONE);
			}else{//绑定失败
				// Any non-zero state from the save request lands here.
				Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_SHORT).show();
			}
			dialog.dismiss();
		}
	}
}
