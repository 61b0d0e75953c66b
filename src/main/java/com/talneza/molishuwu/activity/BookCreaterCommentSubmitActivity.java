/*
 * Lets the user rate and comment on one friend, who is passed in as JSON through the intent. On
 * submit it checks that a rating and a non-empty title were given, then posts the title, comment
 * and score on a background thread. The result comes back through MyHandler on the main looper:
 * message 0 means success and closes the screen, while message 1 covers both a non-zero state and
 * any exception.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.FriendInfo;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.weidgets.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as the click listener for both the back button and the submit button.
 */
public class BookCreaterCommentSubmitActivity extends BaseActivityFragment implements View.OnClickListener{
	private Context	context;
	private FriendInfo	friendInfo = new FriendInfo();
	private EditText	titleEdit, commentEdit;
	private RatingBar	rateBar;
	private LoadingDialog	dialog;
	private MyHandler	handler;
	private Button	btnSumbit;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main_creater_comment_submit);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		context = this;
		handler = new MyHandler(Looper.myLooper());
		dialog = new LoadingDialog(context, true, null);

		friendInfo = new JsonToModel().analyze(getIntent().getStringExtra("friendInfo"), FriendInfo.class);

		findViewById(R.id.returnBtn).setOnClickListener(this);

		((TextView) findViewById(R.id.titleText)).setText(R.string.MainCreaterSubscribeCommentTo);

		rateBar = (RatingBar) findViewById(R.id.rateBar);
		titleEdit = (EditText) findViewById(R.id.titleEdit);
		commentEdit = (EditText) findViewById(R.id.commentEdit);

		btnSumbit = (Button) findViewById(R.id.btnSumbit);
		btnSumbit.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.returnBtn:
				finish();
				break;
			case R.id.btnSumbit:
				final String title = titleEdit.getText().toString().trim();
				// The rating is checked before the title, so an unrated form reports the rating
				// first even when the title is also empty.
				if (rateBar.getRating() == 0)
					Toast.makeText(context, R.string.MainCreaterSubscribeCommentSubmitRateToast, Toast.LENGTH_LONG).show();
				else if (title == null || title.equals(""))
					Toast.makeText(context, R.string.MainCreaterSubscribeCommentSubmitTitleToast, Toast.LENGTH_LONG).show();
				else {
					dialog.show();
					new Thread(new Runnable() {
						public void run() {
							try {
								Map<String, Object> requestMap = new HashMap<String, Object>();
								requestMap.put("friendID", friendInfo.getId());
								requestMap.put("title", title);
								// The comment body may be empty; only the title is required.
								requestMap.put("comment", commentEdit.getText().toString().trim());
								// The score is sent as the rating bar's float value.
								requestMap.put("score", rateBar.getRating());
								String string = new MainService().post(context, "/data/moli/addUserComment", requestMap);
								if (new JSONObject(string).getInt("state") == 0) {
									handler.sendEmptyMessage(0);
									// Returning here skips the failure message below; every other
									// path, including exceptions, reaches it.
									return;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							handler.sendEmptyMessage(1);
						}
					}).start();
				}
				break;
		}
	}

	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The loading dialog is closed before either outcome is shown.
			dialog.dismiss();
			if (msg.what == 0) {
				Toast.makeText(context, R.string.MainCreaterSubscribeCommentSubmitOk, Toast.LENGTH_LONG).show();
				finish();
			}
			else
				Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_LONG).show();
		}
	}
}
