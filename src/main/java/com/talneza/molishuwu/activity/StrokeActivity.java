/*
 * Plays a stroke-order video for one character and lets the user switch to a drawing area to
 * practise it. onCreate reads the word, pinyin and path extras, shows a loading dialog and starts
 * a worker. The worker either takes the given path as the video URI, or looks up a video ID for
 * the word on the server, downloads the mp4 and builds a local URI. The worker sets face and uri
 * before sending 0 on success or 1 on failure. MyHandler, on the main looper, then either plays
 * the video and shows the word in the asset font, or shows an alert that closes the activity.
 */
package com.talneza.molishuwu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.DownloadUtil;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.molishuwu.weidgets.StrokeView;
import com.talneza.molishuwu.weidgets.SwitchButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StrokeActivity extends BaseActivity implements View.OnClickListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	private Context context;
	private TextView exerciseText, showText, wordText,mTVCharName,mTvPinyin;
	private Typeface face;
	private SwitchButton showSwitch;
	private LoadingDialog dialog;
	private MyHandler handler;
	private VideoView videoView;
	private StrokeView strokeView;
	/**
	 * When path is supplied it is parsed directly as the video URI and no server lookup is made.
	 */
	private String word,pinyin,path;
	private Uri uri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_stroke);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
		((TextView) findViewById(R.id.titleText)).setText(R.string.write);
		findViewById(R.id.returnBtn).setOnClickListener(this);
		
		context = this;
		
		word = getIntent().getStringExtra("word");
		pinyin = getIntent().getStringExtra("pinyin");
		path = getIntent().getStringExtra("path");
		
		handler = new MyHandler(Looper.myLooper());
		dialog = new LoadingDialog(context,false,null);
		dialog.show();
		
		strokeView = (StrokeView) findViewById(R.id.strokeView);
		wordText = (TextView) findViewById(R.id.wordText);
		showSwitch = (SwitchButton) findViewById(R.id.showSwitch);
		exerciseText = (TextView) findViewById(R.id.exerciseText);
		showText = (TextView) findViewById(R.id.showText);
		mTVCharName = (TextView)findViewById(R.id.tvCharName);
		mTvPinyin = (TextView)findViewById(R.id.tvPinyin);
		
		exerciseText.setOnClickListener(this);
		showText.setOnClickListener(this);
		
		mTVCharName.setText(String.format(getString(R.string.writeChinese), word));
		mTvPinyin.setText(String.format(getString(R.string.writePinyin), pinyin));
		// Both labels are formatted before this check. When pinyin is missing, its row is hidden,
		// and the substitute string is stored only in the field.
		if(pinyin == null){
			pinyin = getString(R.string.writeNonePinyin);
			mTvPinyin.setVisibility(View.GONE);
		}
		
		videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setOnCompletionListener(this);
		videoView.setOnPreparedListener(this);

		// While checked, the reference character in wordText is hidden; unchecking shows it again.
		showSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					wordText.setVisibility(View.GONE);
				} else {
					wordText.setVisibility(View.VISIBLE);
				}
			}
		});
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A supplied path takes precedence over the word lookup.
					if(path!=null){
						face = Typeface.createFromAsset(getAssets(), "SIMKAI.TTF");
						uri = Uri.parse(path);
						handler.sendEmptyMessage(0);
						return;
					}
					Map<String, Object> requestMap = new HashMap<>();
					requestMap.put("word", word);
					String response = new MainService().post(context,"/data/voice/getIDByWord", requestMap);
					// The server's "msg" value is the file name stem, e.g. "123" gives
					// "/voice/mp4/123.mp4". A null result falls through to message 1.
					String cache = new DownloadUtil().DownloadFileWithCache(context,"/voice/mp4/" + new JSONObject(response).getString("msg") + ".mp4");
					if(cache!=null){
						face = Typeface.createFromAsset(getAssets(), "SIMKAI.TTF");
						// The local path is external storage, then the app directory string, then
						// the same relative path given to the download. The two must stay in step
						// or playback points at a missing file.
						uri = Uri.parse(Environment.getExternalStorageDirectory()+ context.getString(R.string.appDirectory) + "/voice/mp4/" + new JSONObject(response).getString("msg") + ".mp4");
						handler.sendEmptyMessage(0);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached when the download returned null or when any step above threw.
				handler.sendEmptyMessage(1);
			}
		}).start();
	}

	public class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissed first so the loading dialog closes on both outcomes.
			dialog.dismiss();
			if (msg.what == 0) {
				play();
				wordText.setText(word);
				wordText.setTypeface(face);
			} else {
				final AlertDialog alertDialog = new AlertDialog.Builder(context)
						.create();
				// The alert cannot be cancelled and its "no" button is hidden, so OK is the only
				// exit, and it finishes the activity.
				alertDialog.setCancelable(false);
				alertDialog.show();
				Window window = alertDialog.getWindow();
				window.setContentView(R.layout.alert_dialog);
				((TextView) window.findViewById(R.id.titleText)).setText(R.string.writeNone);
				window.findViewById(R.id.noBtn).setVisibility(View.GONE);
				Button okBtn = (Button) window.findViewById(R.id.okBtn);
				okBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
						finish();
					}
				});
			}
		}
	}

	/**
	 * Depends on uri having been set by the worker before message 0 was sent.
	 */
	public void play() {
		videoView.setVisibility(View.VISIBLE);
		videoView.setVideoURI(uri);
		videoView.start();
	}

	/**
	 * Hides and stops the video, then clears the stroke view for a new attempt; play() brings the
	 * video back.
	 */
	public void exercise() {
		videoView.setVisibility(View.GONE);
		videoView.stopPlayback();
		strokeView.reset();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.exerciseText:
			exercise();
			break;
		case R.id.showText:
			play();
			break;
		case R.id.returnBtn:
			finish();
			break;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts playback when the activity returns, matching the pause in onStop.
		videoView.start();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		videoView.pause();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Starting again on completion makes the video loop until the user switches to exercise
		// mode.
		videoView.start();
	}
	
	@Override
	protected void onDestroy() {
		// The stroke view is released before the activity's own teardown.
		strokeView.onDestroy();
		super.onDestroy();
	}

}
