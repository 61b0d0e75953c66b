/*
 * Registers a new account from a nickname and password, for the account named by an "email" or
 * "phone" intent extra, and then logs in with the same credentials. A tap on textBtn shows the
 * loading dialog and starts a worker thread. The worker builds one of two request maps, posts it,
 * and passes the JSON "state" and "msg" back to MyHandler in a Message. MyHandler runs on the
 * looper captured in onCreate, where it shows a toast, starts the login when the state is 0, and
 * closes the dialog.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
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
import com.talneza.molishuwu.util.LoginUtil;
import com.talneza.molishuwu.util.MacUtil;
import com.talneza.molishuwu.weidgets.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignUpInfoActivity extends BaseActivity implements View.OnClickListener {
	private Context context;
	private ImageView returnBtn;
	private TextView titleText,textBtn;
	private EditText nickEdit,passEdit;
	private LoadingDialog dialog;
	private MyHandler handler;
	private LoginUtil loginUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_signup_info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
		context = this;
		
		// Used only after a successful registration, to log in with the account name and the
		// password just entered.
		loginUtil = new LoginUtil(this,null);
		
		dialog = new LoadingDialog(context,false,null);
		// Looper.myLooper() is called inside onCreate, so the handler is bound to the main thread.
		// That is where the toasts and dialog calls in handleMessage must run.
		handler = new MyHandler(Looper.myLooper());

		returnBtn = (ImageView) findViewById(R.id.returnBtn);
		titleText = (TextView) findViewById(R.id.titleText);
		nickEdit = (EditText) findViewById(R.id.nickEdit);
		passEdit = (EditText) findViewById(R.id.passEdit);
		textBtn = (TextView) findViewById(R.id.textBtn);
		
		titleText.setText(R.string.nick);
		
		returnBtn.setOnClickListener(this);
		textBtn.setOnClickListener(this);
	}

	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			// State 0 is the server's success code. The account name is picked with the same rule
			// as the request: email first, then phone.
			if(msg.what == 0){
				String accountName = getIntent().getStringExtra("email");
				if(accountName==null){
					accountName = getIntent().getStringExtra("phone");
				}
				loginUtil.loginNoraml(accountName, passEdit.getText().toString());
				Toast.makeText(context, R.string.SignUpToastSuccess, Toast.LENGTH_SHORT).show();
			}else if(msg.what==9999){
				Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_SHORT).show();
			}else{
				// Any other state is a server-side rejection, and msg.obj holds the server's "msg"
				// text to show as-is.
				Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
			}
			// Reached on every branch, so the dialog opened in onClick is closed once per message.
			dialog.dismiss();
		}
	}

	@Override
	public void onClick(final View v) {
		switch(v.getId()){
		case R.id.returnBtn:
			finish();
			break;
		case R.id.textBtn:
			// The dialog stays up until MyHandler handles the single message that the worker sends
			// for this tap.
			dialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String email = getIntent().getStringExtra("email");
						// If both extras are present, email wins and the email endpoint is used.
						if (email != null) {
							Map<String, Object> requestMap = new HashMap<>();
							requestMap.put("email", email);
							requestMap.put("nickname", nickEdit.getText()
									.toString());
							requestMap.put("password", passEdit.getText()
									.toString());
							// "type" is sent only in the email request; the phone request has no
							// such key.
							requestMap.put("type", "1");
							requestMap.put("languageID", "00000000000000000001");
							requestMap.put("deviceType","63");
							requestMap.put("deviceMac",new MacUtil().getAddress(context));
							
							JSONObject obj = new JSONObject(
									new MainLoginService().post(context,"/data/appuser/registerNew", requestMap));
							Message msg = new Message();
							// getInt and getString throw JSONException when a key is missing. The
							// catch below then turns that into message 9999.
							msg.what = obj.getInt("state");
							msg.obj = obj.getString("msg");
							handler.sendMessage(msg);
							// Returning here skips the trailing 9999 message, so each tap produces
							// exactly one message.
							return;
						}else{
							String phone = getIntent().getStringExtra("phone");
							if (phone != null) {
								Map<String, Object> requestMap = new HashMap<>();
								requestMap.put("phoneNum", phone);
								requestMap.put("nickname", nickEdit.getText().toString());
								requestMap.put("password", passEdit.getText().toString());
								requestMap.put("languageID", "00000000000000000001");
								requestMap.put("deviceType","63");
								requestMap.put("deviceMac",new MacUtil().getAddress(context));

								JSONObject obj = new JSONObject(new MainLoginService().post(context,"/data/appuser/registerByPhoneNum",requestMap));
								Message msg = new Message();
								msg.what = obj.getInt("state");
								msg.obj = obj.getString("msg");
								handler.sendMessage(msg);
								return;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Reached when neither extra is set or when any exception was caught above.
					handler.sendEmptyMessage(9999);
				}
			}).start();
			break;
		}
	}

}
