/*
 * Runs a read-aloud drill over one book's phrases. The phrases arrive as JSON in the intent, and
 * entries without audio are dropped. For the current phrase it shows an image, plays a reference
 * recording, records the learner through the iFlytek speech evaluator, and colours the overall
 * score and each word. num indexes the current phrase, and setTest redraws the screen and starts
 * playback. View tags carry state between methods: phraseText holds the phrase id (preferences key
 * and recording file name), recallText holds the last score, and recordImg holds whether the
 * recorder is idle. A single MusicPlayer serves both reference and recall playback.
 */
package com.talneza.molishuwu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookContentTestFollow;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.BookUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.util.MusicPlayer;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.ise.result.Result;
import com.iflytek.ise.result.entity.Sentence;
import com.iflytek.ise.result.entity.Word;
import com.iflytek.ise.result.xml.XmlResultParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BookTestFollowActivity extends BaseActivity implements OnClickListener {
	private Context						context					= null;
	private ImageLoader					imageLoader				= null;
	private DisplayImageOptions			imageOptions			= null;
	/**
	 * Starts at -1 so the increment at the end of onCreate lands on index 0 before the first
	 * setTest.
	 */
	private int							num						= -1;
	private Book						book					= new Book();
	private List<BookContentTestFollow>	testFollowList			= new ArrayList<BookContentTestFollow>();
	private MusicPlayer					player					= new MusicPlayer();
	private SharedPreferences			preferences				= null;
	/**
	 * Per-user folder where each learner recording is written as "<phrase id>.wav"; recallPlay
	 * looks for files here.
	 */
	private String						mseDirStr				= "";
	/**
	 * Folder of the book's downloaded resources, built from the book's pack; images and reference
	 * audio are resolved against it.
	 */
	private String						dirStr					= "";
	private File						file					= null;
	private SpeechEvaluator				mIse					= null;
	private BookUtil					bookUtil				= null;

	private ImageView					bgImg					= null; // 背景图
	private ImageView					playImg					= null; // 播放按钮
	private ImageView					recordImg				= null; // 录音按钮
	private TextView					recallText				= null; // 回放按钮
	private TextView					numText					= null; // 序号
	private TextView					phraseText				= null; // 短语
	private ImageView					previousImg				= null; // 上一句
	private ImageView					nextImg					= null; // 下一句

	@Override
	protected void onCreate(Bundle savedInstanceState) { // 创建
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_book_test_follow);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		this.context = this;
		this.bookUtil = new BookUtil(this.context);
		this.imageOptions = new ImageOptions().createOptions();
		this.imageLoader = ImageLoader.getInstance();
		if (!this.imageLoader.isInited()) {
			ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this.context);
			this.imageLoader.init(config);
		}

		this.book = new JsonToModel().analyze(getIntent().getStringExtra("book"), Book.class);
		this.testFollowList = new JsonToModelList().analyze(getIntent().getStringExtra("testFollowArr"), BookContentTestFollow.class);

		// Removing through the iterator avoids a ConcurrentModificationException; entries with
		// null or empty audio are dropped, so num and the "n/total" counter count only the
		// remaining entries.
		Iterator<BookContentTestFollow> it = this.testFollowList.iterator();
		while (it.hasNext()) {
			BookContentTestFollow model = it.next();
			if (model.getAudio() == null || model.getAudio().equals(""))
				it.remove();
		}

		// With nothing left the screen toasts and finishes, and none of the setup below runs, so
		// preferences, mIse and the views stay null.
		if (this.testFollowList.size() < 1) {
			Toast.makeText(this.context, R.string.bookTestWordNone, Toast.LENGTH_LONG).show();
			this.finish();
		} else {
			this.dirStr = Environment.getExternalStorageDirectory() + this.getString(R.string.appDirectory) + this.bookUtil.getDir(this.book.getPack()) + File.separator;
			this.mseDirStr = Environment.getExternalStorageDirectory() + this.getString(R.string.appDirectory) + "/mse/" + ApplicationAttrs.getInstance().getUserInfo().getId() + "/";
			// Per-user preferences file: keys are phrase ids, values are the raw evaluator result
			// strings saved in onResult.
			this.preferences = getSharedPreferences(ApplicationAttrs.getInstance().getUserInfo().getId() + "_mse", Activity.MODE_PRIVATE);
			this.mIse = SpeechEvaluator.createEvaluator(this.context, null);

			findViewById(R.id.returnBtn).setOnClickListener(this);
			TextView titleText = (TextView) findViewById(R.id.titleText);
			titleText.setText(R.string.bookTestSelectFollow);

			this.bgImg = (ImageView) findViewById(R.id.bgImg);
			this.playImg = (ImageView) findViewById(R.id.playImg);
			this.recordImg = (ImageView) findViewById(R.id.recordImg);
			this.recallText = (TextView) findViewById(R.id.recallText);
			this.numText = (TextView) findViewById(R.id.numText);
			this.phraseText = (TextView) findViewById(R.id.phraseText);
			this.previousImg = (ImageView) findViewById(R.id.previousImg);
			this.nextImg = (ImageView) findViewById(R.id.nextImg);

			this.playImg.setOnClickListener(BookTestFollowActivity.this);
			this.recordImg.setOnClickListener(BookTestFollowActivity.this);
			this.recallText.setOnClickListener(BookTestFollowActivity.this);
			this.previousImg.setOnClickListener(BookTestFollowActivity.this);
			this.nextImg.setOnClickListener(BookTestFollowActivity.this);

			// Fires for both reference and recall playback because they share one MediaPlayer. It
			// resets the play icon and redraws recallText from its tag, replacing any recall
			// animation. Scores 80–100 show green with the number, 40–79 orange with the number,
			// and anything else red with no number. With no tag it shows the plain recall
			// background.
			this.player.getMediaPlayer().setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					pausePlay();
					recallPause();
					if (recallText.getTag() == null) {
						recallText.setText("");
						recallText.setBackgroundResource(R.drawable.book_test_follow_recall);
					} else {
						int score = Integer.parseInt(recallText.getTag().toString());
						if (80 <= score && score <= 100) {
							recallText.setText(score + "");
							recallText.setBackgroundResource(R.drawable.book_test_follow_score_green);
						} else if (40 <= score && score < 80) {
							recallText.setText(score + "");
							recallText.setBackgroundResource(R.drawable.book_test_follow_score_orange);
						} else {
							recallText.setText("");
							recallText.setBackgroundResource(R.drawable.book_test_follow_score_red);
						}
					}
				}
			});

			// Moves num from -1 to 0 so setTest shows the first phrase.
			this.num++;
			setTest();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.playImg:
			startPlay();
			break;

		case R.id.recordImg:
			record();
			break;

		case R.id.recallText:
			recallPlay();
			break;

		case R.id.previousImg:
			previous();
			break;

		case R.id.nextImg:
			next();
			break;

		// The return button lives in the custom title layout set in onCreate.
		case R.id.returnBtn:
			finish();
			break;

		default:
			break;
		}
	}

	private void setTest() { // 设置题目
		// For num 2 of 5 entries this gives "3/5"; the first span colours "3" orange (up to the
		// slash) and the second colours "/5" grey.
		String numStr = (this.num + 1) + "/" + this.testFollowList.size();
		SpannableStringBuilder style = new SpannableStringBuilder(numStr);
		style.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.context, R.color.bookTestFollowOrange)), 0, numStr.indexOf("/"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.context, R.color.cccccc)), numStr.indexOf("/"), numStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		this.numText.setText(style);
		this.imageLoader.displayImage("file://" + this.dirStr + this.bookUtil.getResourceName(this.testFollowList.get(this.num).getImg()), this.bgImg, this.imageOptions);
		// The phrase id stored here is the key that startPlay, record, onResult and recallPlay
		// read back.
		this.phraseText.setTag(this.testFollowList.get(this.num).getId());
		this.phraseText.setText(this.testFollowList.get(this.num).getPhrase().trim());
		// Every phrase change immediately plays the reference audio and restores any saved result.
		startPlay();
	}

	private void startPlay() { // 播放音频
		// Cancels any evaluation in progress and returns the record button to its idle state (tag
		// true) before reference audio starts.
		if (this.mIse != null) {
			this.mIse.cancel();
			this.recordImg.setTag(true);
			this.recordImg.setImageResource(R.drawable.book_test_follow_record);
		}
		recallPause();
		this.playImg.setImageResource(R.drawable.book_test_follow_play_anim);
		AnimationDrawable animationDrawable = (AnimationDrawable) this.playImg.getDrawable();
		animationDrawable.start();
		// Prefers the local copy in the book folder; if it is missing, the entry's audio value is
		// passed unchanged to playWebAudio.
		this.file = new File(this.dirStr + this.bookUtil.getResourceName(this.testFollowList.get(this.num).getAudio()));
		if (this.file.exists())
			this.player.playAudio(this.dirStr + this.bookUtil.getResourceName(this.testFollowList.get(this.num).getAudio()));
		else
			this.player.playWebAudio(this.context, this.testFollowList.get(this.num).getAudio());
		// A saved result for this phrase redraws the score and word colours. Otherwise recallText
		// and its tag are cleared, so record and the completion listener show the plain recall
		// background.
		String resultStr = this.preferences.getString(this.phraseText.getTag().toString(), null);
		if (resultStr != null) {
			setResultUI(resultStr);
		} else {
			this.recallText.setText("");
			this.recallText.setTag(null);
			this.recallText.setBackgroundResource(R.drawable.book_test_follow_recall);
		}
	}

	private void pausePlay() { // 停止播放
		if (this.playImg != null) {
			this.player.pausePlay();
			this.playImg.setImageResource(R.drawable.book_test_follow_play);
		}
	}

	/**
	 * Toggles recording: a null or true tag on recordImg starts an evaluation, and false stops it.
	 */
	private void record() {
		if (this.mIse != null) {
			pausePlay();
			recallPause();
			// Same score rendering as the completion listener, needed because pausing the player
			// here does not trigger that listener.
			if (this.recallText.getTag() == null) {
				this.recallText.setText("");
				this.recallText.setBackgroundResource(R.drawable.book_test_follow_recall);
			} else {
				int score = Integer.parseInt(this.recallText.getTag().toString());
				if (80 <= score && score <= 100) {
					this.recallText.setText(score + "");
					this.recallText.setBackgroundResource(R.drawable.book_test_follow_score_green);
				} else if (40 <= score && score < 80) {
					this.recallText.setText(score + "");
					this.recallText.setBackgroundResource(R.drawable.book_test_follow_score_orange);
				} else {
					this.recallText.setText("");
					this.recallText.setBackgroundResource(R.drawable.book_test_follow_score_red);
				}
			}
			// The tag is only ever set to a Boolean by this class, so the cast holds.
			if (this.recordImg.getTag() == null || (boolean) this.recordImg.getTag()) {
				this.recordImg.setTag(false);
				this.recordImg.setImageResource(R.drawable.book_test_follow_record_anim);
				AnimationDrawable animationDrawable = (AnimationDrawable) this.recordImg.getDrawable();
				animationDrawable.start();

				// Scores English sentence reading against the shown text and saves the captured
				// audio as WAV under mseDirStr with the phrase id as file name. A new attempt
				// overwrites the previous recording.
				this.mIse.setParameter("language", "en_us");
				this.mIse.setParameter("category", "read_sentence");
				this.mIse.setParameter("text_encoding", "utf-8");
				this.mIse.setParameter("vad_bos", "5000");
				this.mIse.setParameter("vad_eos", "1800");
				this.mIse.setParameter("speech_timeout", "-1");
				this.mIse.setParameter("result_level", "complete");
				this.mIse.setParameter("audio_format", "wav");
				this.mIse.setParameter("ise_audio_path", this.mseDirStr + this.phraseText.getTag().toString() + ".wav");

				// phraseText may already show the word list built by setResultUI; toString drops
				// its colour spans, leaving plain text with a trailing space.
				this.mIse.startEvaluating(this.phraseText.getText().toString(), null, this.mEvaluatorListener);
			} else {
				// Second press: marks the button idle and stops an active evaluation so the
				// recorded speech can still be scored and delivered to onResult.
				this.recordImg.setTag(true);
				this.recordImg.setImageResource(R.drawable.book_test_follow_record);
				if (this.mIse.isEvaluating()) {
					this.mIse.stopEvaluating();
				}
			}
		}
	}

	private EvaluatorListener mEvaluatorListener = new EvaluatorListener() {
		@Override

		public void onResult(EvaluatorResult result, boolean isLast) {
			// Only the final, non-null result is handled; partial callbacks are ignored.
			if (isLast && result != null) {
				// The usage report is a network call, so it runs on its own thread off the main
				// thread. Failures are only printed and do not affect the result handling below.
				new Thread(new Runnable() {

					@Override
					public void run() {

						try {
							Map<String, Object> requestMap = new HashMap<String, Object>();
							requestMap.put("userID", ApplicationAttrs.getInstance().getUserInfo().getId());
							requestMap.put("moliID", book.getId());
							MainService mainService = new MainService();
							mainService.post(context, "/data/moli/addUserUseIFlyNum", requestMap);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();

				// Result has arrived, so the record button returns to idle even if the result
				// string turns out null.
				recordImg.setTag(true);
				recordImg.setImageResource(R.drawable.book_test_follow_record);

				String resultStr = result.getResultString();
				if (resultStr != null) {
					// commit writes synchronously and replaces any earlier result for this phrase
					// id, which startPlay reads when the phrase is shown again.
					Editor editor = preferences.edit();
					editor.putString(phraseText.getTag().toString(), resultStr);
					editor.commit();
					setResultUI(resultStr);
				}
			}
		}

		@Override
		public void onError(SpeechError error) {
			recordImg.setTag(true);
			recordImg.setImageResource(R.drawable.book_test_follow_record);
		}

		@Override
		public void onBeginOfSpeech() {
		}

		@Override
		public void onEndOfSpeech() {
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};

	private void setResultUI(String resultStr) {
		XmlResultParser resultParser = new XmlResultParser();
		Result resultObj = resultParser.parse(resultStr);

		// Scales total_score by 100/5 and truncates. For example, 4.2 gives 84 (green), 2.5 gives
		// 50 (orange), and 3.99 gives 79 (orange). 1.5 gives 30: red with no number. The score is
		// also stored as the tag that record and the completion listener parse.
		int score = (int) (resultObj.total_score * 100 / 5);
		if (80 <= score && score <= 100) {
			this.recallText.setText(score + "");
			this.recallText.setTag(score);
			this.recallText.setBackgroundResource(R.drawable.book_test_follow_score_green);
		} else if (40 <= score && score < 80) {
			this.recallText.setText(score + "");
			this.recallText.setTag(score);
			this.recallText.setBackgroundResource(R.drawable.book_test_follow_score_orange);
		} else {
			this.recallText.setText("");
			this.recallText.setTag(score);
			this.recallText.setBackgroundResource(R.drawable.book_test_follow_score_red);
		}

		// Rebuilds the phrase from the recognised words, skipping the "sil", "silv" and "fil"
		// entries. Each word is followed by one space.
		String phraseStr = "";
		for (Sentence sentence : resultObj.sentences) {
			for (Word word : sentence.words) {
				if (!word.content.equals("sil") && !word.content.equals("silv") && !word.content.equals("fil")) {
					phraseStr += word.content + " ";
				}
			}
		}
		int startInt = 0;
		SpannableStringBuilder style = new SpannableStringBuilder(phraseStr);
		for (Sentence sentence : resultObj.sentences) {
			for (Word word : sentence.words) {
				if (!word.content.equals("sil") && !word.content.equals("silv") && !word.content.equals("fil")) {
					score = (int) (word.total_score * 100 / 5);
					// Red is the default, so word scores below 40 or above 100 stay red.
					int colorInt = ContextCompat.getColor(this.context, R.color.bookTestFollowRed);
					if (80 <= score && score <= 100) {
						colorInt = ContextCompat.getColor(this.context, R.color.bookTestFollowGreen);
					} else if (40 <= score && score < 80) {
						colorInt = ContextCompat.getColor(this.context, R.color.bookTestFollowOrange);
					}
					style.setSpan(new ForegroundColorSpan(colorInt), startInt, startInt + word.content.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					startInt += word.content.length() + 1;
				}
			}
		}
		this.phraseText.setText(style);
	}

	/**
	 * Plays back the learner's saved recording for the current phrase after stopping the reference
	 * audio and cancelling any evaluation. If no recording exists, nothing plays and the recall
	 * view is left as is.
	 */
	private void recallPlay() { // 回放
		pausePlay();
		if (this.mIse != null) {
			this.mIse.cancel();
			this.recordImg.setTag(true);
			this.recordImg.setImageResource(R.drawable.book_test_follow_record);
		}
		String phraseID = this.phraseText.getTag().toString();
		this.file = new File(this.mseDirStr + phraseID + ".wav");
		if (this.file.exists()) {
			this.recallText.setBackgroundResource(R.drawable.book_test_follow_recall_anim);
			// The animated background is replaced when the completion listener fires at the end of
			// playback.
			AnimationDrawable animationDrawable = (AnimationDrawable) this.recallText.getBackground();
			animationDrawable.start();
			this.player.playAudio(this.mseDirStr + phraseID + ".wav");
		}
	}

	/**
	 * Pauses the shared player, so it also stops reference audio; the null check skips it once the
	 * views are gone.
	 */
	private void recallPause() { // 停止回放
		if (this.recallText != null) {
			this.player.pausePlay();
		}
	}

	private void previous() { // 上一句
		// Bounds keep num within 0 to size-1; at either end the button press does nothing.
		if (num > 0) {
			num--;
			setTest();
		}
	}

	private void next() { // 下一句
		if (num < this.testFollowList.size() - 1) {
			num++;
			setTest();
		}
	}

	@Override
	protected void onPause() { // 暂停
		super.onPause();
		pausePlay();
	}

	@Override
	protected void onDestroy() { // 销毁
		this.context = null;
		this.dirStr = null;
		this.mseDirStr = null;
		this.file = null;
		this.bookUtil = null;
		this.book = null;
		this.testFollowList = null;
		this.preferences = null;
		this.imageOptions = null;
		// ImageLoader is a shared singleton, so clearing its memory cache affects images held for
		// other screens too.
		this.imageLoader.clearMemoryCache();
		player.stopPlay();
		this.player = null;
		if (this.mIse != null) {
			// The evaluator is released here and the reference nulled, so the null checks
			// elsewhere skip it afterwards.
			this.mIse.destroy();
			this.mIse = null;
		}
		setContentView(R.layout.view_null);
		this.bgImg = null;
		this.playImg = null;
		this.recordImg = null;
		this.recallText = null;
		this.numText = null;
		this.phraseText = null;
		this.previousImg = null;
		this.nextImg = null;

		super.onDestroy();
	}
}
