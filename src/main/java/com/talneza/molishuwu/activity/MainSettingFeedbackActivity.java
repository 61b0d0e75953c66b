/*
 * Submits user feedback with optional contact information. The submit button checks the content
 * and then posts both fields on a worker thread. The response's "state" value is sent to MyHandler
 * as the message code: 0 shows a success toast and closes the screen, and any other code,
 * including 9999 for an exception, shows a failure toast and leaves the screen open.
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
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.weidgets.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**************************************************
 * 意见反馈
 **************************************************/

public class MainSettingFeedbackActivity extends BaseActivity {

	private Context context = null;												// 上下文
	private MyHandler handler = null;											// 消息处理
	private LoadingDialog dialog = null;										// 加载框
	private EditText concactEdit = null;										// 联系方式
	private EditText contentEdit = null;										// 反馈内容
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main_feedback);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.titleText)).setText(R.string.feedback);
		
		this.context = this;
		this.handler = new MyHandler(Looper.myLooper());
		this.dialog = new LoadingDialog(this.context, false, null);
		this.concactEdit = (EditText) findViewById(R.id.concactEdit);
		this.contentEdit = (EditText) findViewById(R.id.contentEdit);
		
		// 提交
		TextView otherText = (TextView) findViewById(R.id.otherText);
		otherText.setText(R.string.submit);
		otherText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the content is required; an empty contact is still sent.
				final String content = contentEdit.getText().toString().trim();
				if (content.equals("")) {
					Toast.makeText(context, R.string.feedbackContentNone, Toast.LENGTH_SHORT).show();
					return;
				}
				final String contact = concactEdit.getText().toString().trim();
				// The dialog blocks further taps until the handler dismisses it.
				dialog.show();
				new Thread(new Runnable() {
					public void run() {
						try {
							Map<String, Object> requestMap = new HashMap<String, Object>();
							requestMap.put("contact", contact);
							requestMap.put("content", content);
							String resultMsg = new MainService().post(context, "/data/moli/addUserFeedback", requestMap);
							// The server's "state" integer becomes the message code directly; a
							// missing field throws and is reported as 9999.
							handler.sendEmptyMessage(new JSONObject(resultMsg).getInt("state"));
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(9999);
						}
					}
				}).start();
			}
		});
	}
	
	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dialog.dismiss();
			// Only 0 counts as success; every other code keeps the typed text so the user can try
			// again.
			if (msg.what == 0) {
				Toast.makeText(context, R.string.feedbackContentSuccessful, Toast.LENGTH_SHORT).show();
				finish();
			}
			else {
				Toast.makeText(context, R.string.feedbackContentFail, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
