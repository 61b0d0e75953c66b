/*
 * Runs a vocabulary test for one book in two modes the user can switch between: a four-option
 * picture quiz, and a card game that pairs each word's picture with its written word. onCreate
 * decodes the book and word list from intent extras, drops words without an image, fixes the
 * question count and builds both modes; onClick then routes every tap. The quiz moves through
 * setTest, selectTest and checkTest, while the card game is driven by the shared card listener and
 * rebuilt by setTestPoker. Both modes read the same shuffled testWordList. Each word's test count,
 * raised by either mode, orders the list on restart so less-tested words come first.
 */
package com.talneza.molishuwu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookContentTestWord;
import com.talneza.molishuwu.util.BookUtil;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.util.MusicPlayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Handles its own taps through onClick; the matching cards use the separate listener field
 * instead.
 */
public class BookTestActivity extends BaseActivity implements OnClickListener {

	// 全局对象
	private Context context;
	private LayoutInflater inflater;
	/**
	 * The book's local resource directory, ending in a separator. Image and audio lookups append a
	 * resource name to it and fall back to a remote address when that file is missing.
	 */
	private String dirStr;
	/**
	 * Scratch handle reused by each existence check; it carries no state from one call to the
	 * next.
	 */
	private File file;
	private SharedPreferences preferences;
	private BookUtil bookUtil;

	// 常用变量
	private int totalNum, num = -1, rightNum = 0, pokerTestNum;
	private Book book = new Book();
	private Random random = new Random();
	/**
	 * Words under test, filtered to those with an image. Index num is the current quiz word and
	 * the first five entries feed the card game, so this list's order decides both.
	 */
	private List<BookContentTestWord> testWordList = new ArrayList<BookContentTestWord>();
	/**
	 * The current question's four options: the correct word plus three distinct random others,
	 * shuffled. Index i is shown in layout i+1.
	 */
	private List<BookContentTestWord> answerList = new ArrayList<BookContentTestWord>();
	/**
	 * player plays the word pronunciation and drives the play icon through its completion
	 * listener. rawPlayer plays the bundled sound effects and the end sound.
	 */
	private MusicPlayer player = new MusicPlayer(), rawPlayer = new MusicPlayer();
	private DisplayImageOptions imageOptions, imageCornerOptions;
	private ImageLoader imageLoader;
	private DisplayUtil displayUtil = new DisplayUtil();
	/**
	 * Kept in a field so the reveal step can repost itself every 200 ms until no hidden card is
	 * left.
	 */
	private Runnable runnable;
	/**
	 * Filled from displayUtil in onCreate; its first value divided by seven gives each card's side
	 * length.
	 */
	private int[] windowArr = new int[] { 0, 0 };

	// 控件相关
	private TextView exitText, numText, testTitleText, testBtnText, testText1, testText2, testText3, testText4,
			resultRightText, resultWrongText;
	private ImageView testPlayImg, imageView1, imageView2, imageView3, imageView4, checkImg1, checkImg2, checkImg3,
			checkImg4, rangeImg1, rangeImg2, rangeImg3, rangeImg4, resultAniImg, resultRestartImg, resultCloseImg,
			pokerRestartImg;
	private RelativeLayout layout1, layout2, layout3, layout4, wordLayout, pokerLayout;
	/**
	 * The option currently selected in the quiz, or null when none is; checkTest does nothing
	 * while it is null.
	 */
	private RelativeLayout resultLayout, lastLayout;
	private LinearLayout pokerContentLayout1, pokerContentLayout2;
	private TextView switchText, switchTextPoker, exitTextPoker, numTextPoker;
	// 动画相关
	private ScaleAnimation shrinkAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
			Animation.RELATIVE_TO_SELF, 0.5f), growAnim = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		bookUtil = new BookUtil(context);
		inflater = LayoutInflater.from(context);
		preferences = getSharedPreferences("Settings", MODE_PRIVATE);
		// Both extras are JSON strings, decoded into the book model and the word list that the
		// filter below walks.
		book = new JsonToModel().analyze(getIntent().getStringExtra("book"), Book.class);
		testWordList = new JsonToModelList().analyze(getIntent().getStringExtra("testWordArr"),
				BookContentTestWord.class);

		// Words without an image can't appear as picture options or cards, so they are removed
		// through the iterator, which avoids a concurrent modification error.
		Iterator<BookContentTestWord> iter = testWordList.iterator();
		BookContentTestWord model;
		while (iter.hasNext()) {
			model = iter.next();
			if (model.getImg() == null || model.getImg().equals("")) {
				iter.remove();
			}
		}
		// Five words is the minimum: a question needs four distinct options and the card game uses
		// five pairs. After an early finish the views stay null, which pausePlay and onDestroy
		// check for.
		if (testWordList.size() < 5) {
			Toast.makeText(context, R.string.bookTestWordNone, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// At most ten questions per round; for example 7 usable words give 7 questions and 23 give
		// 10.
		totalNum = testWordList.size() >= 10 ? 10 : testWordList.size();

		dirStr = Environment.getExternalStorageDirectory() + getString(R.string.appDirectory)
				+ bookUtil.getDir(book.getPack()) + File.separator;

		// 设置图片显示选项
		imageOptions = new ImageOptions().createOptions();
		// Corner radius for card pictures: 5 dp converted to pixels by displayUtil, less 2 pixels.
		imageCornerOptions = new ImageOptions().createEllipseOptions(displayUtil.dp2px(context, 5) - 2);
		// 加载器初始化
		imageLoader = ImageLoader.getInstance();
		// The loader is a process-wide singleton, so it is initialised only on first use.
		if (!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));

		// Book type 1 uses the landscape layout and any other type the portrait one, each locking
		// the orientation to that axis while still following the sensor.
		if (book.getType() == 1) {
			setContentView(R.layout.activity_book_test);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setContentView(R.layout.activity_book_test_v);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		exitText = (TextView) findViewById(R.id.exitText);
		numText = (TextView) findViewById(R.id.numText);
		testPlayImg = (ImageView) findViewById(R.id.testPlayImg);
		testTitleText = (TextView) findViewById(R.id.testTitleText);
		testBtnText = (TextView) findViewById(R.id.testBtnText);
		layout1 = (RelativeLayout) findViewById(R.id.layout1);
		layout2 = (RelativeLayout) findViewById(R.id.layout2);
		layout3 = (RelativeLayout) findViewById(R.id.layout3);
		layout4 = (RelativeLayout) findViewById(R.id.layout4);
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		imageView2 = (ImageView) findViewById(R.id.imageView2);
		imageView3 = (ImageView) findViewById(R.id.imageView3);
		imageView4 = (ImageView) findViewById(R.id.imageView4);
		rangeImg1 = (ImageView) findViewById(R.id.rangeImg1);
		rangeImg2 = (ImageView) findViewById(R.id.rangeImg2);
		rangeImg3 = (ImageView) findViewById(R.id.rangeImg3);
		rangeImg4 = (ImageView) findViewById(R.id.rangeImg4);
		checkImg1 = (ImageView) findViewById(R.id.checkImg1);
		checkImg2 = (ImageView) findViewById(R.id.checkImg2);
		checkImg3 = (ImageView) findViewById(R.id.checkImg3);
		checkImg4 = (ImageView) findViewById(R.id.checkImg4);
		testText1 = (TextView) findViewById(R.id.testText1);
		testText2 = (TextView) findViewById(R.id.testText2);
		testText3 = (TextView) findViewById(R.id.testText3);
		testText4 = (TextView) findViewById(R.id.testText4);
		// Each option layout carries a map of its translation text, check mark and frame image.
		// This lets selectTest and checkTest restyle the chosen option from the clicked view
		// alone.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("text", testText1);
		map.put("check", checkImg1);
		map.put("range", rangeImg1);
		layout1.setTag(map);
		map = new HashMap<String, Object>();
		map.put("text", testText2);
		map.put("check", checkImg2);
		map.put("range", rangeImg2);
		layout2.setTag(map);
		map = new HashMap<String, Object>();
		map.put("text", testText3);
		map.put("check", checkImg3);
		map.put("range", rangeImg3);
		layout3.setTag(map);
		map = new HashMap<String, Object>();
		map.put("text", testText4);
		map.put("check", checkImg4);
		map.put("range", rangeImg4);
		layout4.setTag(map);
		resultLayout = (RelativeLayout) findViewById(R.id.resultLayout);
		resultAniImg = (ImageView) findViewById(R.id.resultAniImg);
		resultRestartImg = (ImageView) findViewById(R.id.resultRestartImg);
		resultCloseImg = (ImageView) findViewById(R.id.resultCloseImg);
		resultRightText = (TextView) findViewById(R.id.resultRightText);
		resultWrongText = (TextView) findViewById(R.id.resultWrongText);

		// The result panel's frame animation starts here, so it is already running whenever the
		// panel is shown.
		AnimationDrawable animationDrawable = (AnimationDrawable) resultAniImg.getDrawable();
		animationDrawable.start();
		// Resets the play icon to its idle image when the pronunciation finishes; the null check
		// covers completion after onDestroy cleared the view.
		player.getMediaPlayer().setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (testPlayImg != null)
					testPlayImg.setImageResource(R.drawable.book_test_play_3);
			}
		});
		exitText.setOnClickListener(this);
		testPlayImg.setOnClickListener(this);
		layout1.setOnClickListener(this);
		layout2.setOnClickListener(this);
		layout3.setOnClickListener(this);
		layout4.setOnClickListener(this);
		testBtnText.setOnClickListener(this);
		resultRestartImg.setOnClickListener(this);
		resultCloseImg.setOnClickListener(this);
		wordLayout = (RelativeLayout) findViewById(R.id.wordLayout);
		pokerLayout = (RelativeLayout) findViewById(R.id.pokerLayout);
		switchText = (TextView) findViewById(R.id.switchText);
		switchTextPoker = (TextView) findViewById(R.id.switchTextPoker);
		exitTextPoker = (TextView) findViewById(R.id.exitTextPoker);
		numTextPoker = (TextView) findViewById(R.id.numTextPoker);
		pokerContentLayout1 = (LinearLayout) findViewById(R.id.pokerContentLayout1);
		pokerContentLayout2 = (LinearLayout) findViewById(R.id.pokerContentLayout2);
		pokerRestartImg = (ImageView) findViewById(R.id.pokerRestartImg);

		switchText.setOnClickListener(this);
		switchTextPoker.setOnClickListener(this);
		exitTextPoker.setOnClickListener(this);
		pokerRestartImg.setOnClickListener(this);

		windowArr = displayUtil.GetDisplayWindow(this);
		// Since at least five words remain, this is always 10: five pairs of picture and word
		// cards.
		pokerTestNum = (testWordList.size() > 5 ? 5 : testWordList.size()) * 2;

		// Both whole-screen flips take 200 ms. Shrinking scales the width from full to zero about
		// the centre, and growing reverses it.
		shrinkAnim.setDuration(200L);
		growAnim.setDuration(200L);
		// Mode switch: when the visible mode has shrunk to nothing it is hidden and the other mode
		// grows in, so both switch buttons share this one animation.
		shrinkAnim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (wordLayout.getVisibility() == View.VISIBLE) {
					wordLayout.setAnimation(null);
					wordLayout.setVisibility(View.GONE);
					pokerLayout.setVisibility(View.VISIBLE);
					pokerLayout.startAnimation(growAnim);
				} else {
					pokerLayout.setAnimation(null);
					pokerLayout.setVisibility(View.GONE);
					wordLayout.setVisibility(View.VISIBLE);
					wordLayout.startAnimation(growAnim);
				}
			}
		});

		// One shuffle gives the first round a random order; setTest then moves num from -1 to 0.
		Collections.shuffle(testWordList);

		// Both modes are built up front, so switching only swaps which layout is visible.
		setTest();
		setTestPoker();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.exitText:
			// The dialog's window content is replaced after show. Continue only closes it; exit
			// also finishes the activity.
			final AlertDialog pauseDialog = new AlertDialog.Builder(context).create();
			pauseDialog.setCanceledOnTouchOutside(true);
			pauseDialog.show();
			Window window = pauseDialog.getWindow();
			window.setContentView(R.layout.activity_book_test_exit_dialog);
			window.findViewById(R.id.continueBtn).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pauseDialog.dismiss();
				}
			});
			window.findViewById(R.id.exitBtn).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pauseDialog.dismiss();
					finish();
				}
			});
			break;
		case R.id.switchText:
			wordLayout.startAnimation(shrinkAnim);
			break;
		case R.id.layout1:
			selectTest(layout1);
			break;
		case R.id.layout2:
			selectTest(layout2);
			break;
		case R.id.layout3:
			selectTest(layout3);
			break;
		case R.id.layout4:
			selectTest(layout4);
			break;
		case R.id.testPlayImg:
			startPlay();
			break;
		case R.id.testBtnText:
			// The option layouts are clickable only while the current question is unanswered, so
			// this one button first checks the answer and then moves on.
			if (layout1.isClickable())
				checkTest();
			else {
				// With totalNum 10, a question at num 0 through 8 leads to the next one; after num
				// 9 the result panel shows right and wrong counts that add up to totalNum.
				if (num < totalNum - 1)
					setTest();
				else {
					rawPlayer.playRawAudio(context, R.raw.end);
					resultRightText.setText(String.format(getString(R.string.bookTestResultRight), rightNum));
					resultWrongText.setText(String.format(getString(R.string.bookTestResultWrong), totalNum - rightNum));
					resultLayout.setVisibility(View.VISIBLE);
				}
			}
			break;
		case R.id.resultRestartImg:
			// num goes back to -1 so the next setTest starts at index 0.
			num = -1;
			rightNum = 0;
			resultLayout.setVisibility(View.GONE);
			rawPlayer.pausePlay();
			// Shuffling before the stable sort randomises the order among words with equal test
			// counts, while lower counts still come first.
			Collections.shuffle(testWordList);
			Collections.sort(testWordList, new Comparator<BookContentTestWord>() {
				@Override
				public int compare(BookContentTestWord o1, BookContentTestWord o2) {
					return (o1.getTestNum()).compareTo(o2.getTestNum());
				}
			});
			setTest();
			break;
		case R.id.resultCloseImg:
			finish();
			break;
		case R.id.exitTextPoker:
			// The card game reuses the quiz's exit dialog by simulating a tap on its exit text.
			exitText.performClick();
			break;
		case R.id.switchTextPoker:
			pokerLayout.startAnimation(shrinkAnim);
			break;
		case R.id.pokerRestartImg:
			Map<String, Object> map;
			// Turns every card back by running its stored shrink animation on the face side. Each
			// card has one by now, since the restart image shows only after every card was tapped
			// and matched.
			for (int i = 0; i < pokerContentLayout1.getChildCount(); i++) {
				map = (Map<String, Object>) pokerContentLayout1.getChildAt(i).getTag();
				((RelativeLayout) pokerContentLayout1.getChildAt(i)).getChildAt(1).startAnimation(
						(ScaleAnimation) map.get("ani0"));
			}
			for (int i = 0; i < pokerContentLayout2.getChildCount(); i++) {
				map = (Map<String, Object>) pokerContentLayout2.getChildAt(i).getTag();
				((RelativeLayout) pokerContentLayout2.getChildAt(i)).getChildAt(1).startAnimation(
						(ScaleAnimation) map.get("ani0"));
			}
			// Waits 500 ms, longer than one 400 ms flip, before rebuilding. The null check covers
			// the activity having been destroyed in the meantime.
			pokerContentLayout2.postDelayed(new Runnable() {
				@Override
				public void run() {
					// 测验已关闭, 单词和控件已置空
					if (testWordList == null)
						return;
					// Same ordering as the quiz restart; setTestPoker then takes the first five
					// words.
					Collections.shuffle(testWordList);
					Collections.sort(testWordList, new Comparator<BookContentTestWord>() {
						@Override
						public int compare(BookContentTestWord o1, BookContentTestWord o2) {
							return (o1.getTestNum()).compareTo(o2.getTestNum());
						}
					});
					setTestPoker();
				}
			}, 500);
			break;
		}
	}

	// 选图测验设置
	private void setTest() {
		// num points at the question word; starting from -1 makes the first call use index 0.
		num++;
		numText.setText((num + 1) + "/" + totalNum);

		answerList.clear();
		answerList.add(testWordList.get(num));
		// Draws random indices until three other words are in the list. contains keeps a word from
		// appearing twice, and having at least five words means enough distinct candidates exist.
		while (answerList.size() < 4) {
			int randomInt = random.nextInt(testWordList.size());
			if (!answerList.contains(testWordList.get(randomInt)))
				answerList.add(testWordList.get(randomInt));
		}
		// Shuffling puts the correct answer in a random one of the four positions.
		Collections.shuffle(answerList);

		testTitleText.setText(testWordList.get(num).getWord());
		// Each option shows the local image if the file exists, and otherwise loads it from the
		// upload address plus the image path.
		file = new File(dirStr + bookUtil.getResourceName(answerList.get(0).getImg()));
		if (file.exists())
			imageLoader.displayImage(
					"file://" + dirStr + bookUtil.getResourceName(answerList.get(0).getImg()),
					imageView1, imageOptions);
		else
			imageLoader.displayImage(getString(R.string.appIpUpload) + answerList.get(0).getImg(),
					imageView1, imageOptions);

		file = new File(dirStr + bookUtil.getResourceName(answerList.get(1).getImg()));
		if (file.exists())
			imageLoader.displayImage(
					"file://" + dirStr + bookUtil.getResourceName(answerList.get(1).getImg()),
					imageView2, imageOptions);
		else
			imageLoader.displayImage(getString(R.string.appIpUpload) + answerList.get(1).getImg(),
					imageView2, imageOptions);

		file = new File(dirStr + bookUtil.getResourceName(answerList.get(2).getImg()));
		if (file.exists())
			imageLoader.displayImage(
					"file://" + dirStr + bookUtil.getResourceName(answerList.get(2).getImg()),
					imageView3, imageOptions);
		else
			imageLoader.displayImage(getString(R.string.appIpUpload) + answerList.get(2).getImg(),
					imageView3, imageOptions);

		file = new File(dirStr + bookUtil.getResourceName(answerList.get(3).getImg()));
		if (file.exists())
			imageLoader.displayImage(
					"file://" + dirStr + bookUtil.getResourceName(answerList.get(3).getImg()),
					imageView4, imageOptions);
		else
			imageLoader.displayImage(getString(R.string.appIpUpload) + answerList.get(3).getImg(),
					imageView4, imageOptions);

		// checkTest compares these translations, so the option text doubles as the answer key.
		testText1.setText(answerList.get(0).getTranslate());
		testText2.setText(answerList.get(1).getTranslate());
		testText3.setText(answerList.get(2).getTranslate());
		testText4.setText(answerList.get(3).getTranslate());

		// Clears the selection and returns every option to its unselected, clickable state for the
		// new question.
		lastLayout = null;

		checkImg1.setVisibility(View.GONE);
		checkImg2.setVisibility(View.GONE);
		checkImg3.setVisibility(View.GONE);
		checkImg4.setVisibility(View.GONE);
		rangeImg1.setImageResource(R.drawable.book_test_range);
		rangeImg2.setImageResource(R.drawable.book_test_range);
		rangeImg3.setImageResource(R.drawable.book_test_range);
		rangeImg4.setImageResource(R.drawable.book_test_range);
		layout1.setBackgroundResource(R.drawable.book_test_item_white);
		layout2.setBackgroundResource(R.drawable.book_test_item_white);
		layout3.setBackgroundResource(R.drawable.book_test_item_white);
		layout4.setBackgroundResource(R.drawable.book_test_item_white);
		layout1.setClickable(true);
		layout2.setClickable(true);
		layout3.setClickable(true);
		layout4.setClickable(true);
		testBtnText.setText(R.string.bookTestMake);
		testBtnText.setBackgroundResource(R.drawable.book_test_btn_make);

		// Plays the question word's pronunciation automatically.
		startPlay();
	}

	/**
	 * Marks the tapped option green and restores a previously selected option to white. Tapping
	 * the same option again keeps it selected.
	 */
	private void selectTest(RelativeLayout layout) {
		rawPlayer.playRawAudio(context, R.raw.select);

		testBtnText.setText(R.string.bookTestConfirm);
		testBtnText.setBackgroundResource(R.drawable.book_test_btn_confirm);
		layout.setBackgroundResource(R.drawable.book_test_item_green);
		((ImageView) ((Map<String, Object>) layout.getTag()).get("range")).setImageResource(R.drawable.book_test_range_green);
		if (lastLayout != null && lastLayout != layout) {
			lastLayout.setBackgroundResource(R.drawable.book_test_item_white);
			((ImageView) ((Map<String, Object>) lastLayout.getTag()).get("range"))
					.setImageResource(R.drawable.book_test_range);
		}

		lastLayout = layout;
	}

	/**
	 * Locks the options, then judges the selected one by comparing its translation text with the
	 * question word's translation.
	 */
	private void checkTest() {
		if (lastLayout != null) {
			testBtnText.setText(R.string.bookTestContinue);
			testBtnText.setBackgroundResource(R.drawable.book_test_btn_continue);
			layout1.setClickable(false);
			layout2.setClickable(false);
			layout3.setClickable(false);
			layout4.setClickable(false);
			Map<String, Object> map = (Map<String, Object>) lastLayout.getTag();
			if (((TextView) map.get("text")).getText().toString().equals(testWordList.get(num).getTranslate())) {
				// A correct answer raises the word's test count, which moves it later in the next
				// restart's ordering.
				testWordList.get(num).setTestNum(testWordList.get(num).getTestNum() + 1);
				rightNum++;
				rawPlayer.playRawAudio(context, R.raw.book_test_yes);
				((ImageView) map.get("check")).setVisibility(View.VISIBLE);
				((ImageView) map.get("check")).setImageResource(R.drawable.book_test_right);
				((ImageView) map.get("range")).setImageResource(R.drawable.book_test_range_green);
			} else {
				rawPlayer.playRawAudio(context, R.raw.no);
				lastLayout.setBackgroundResource(R.drawable.book_test_item_red);
				((ImageView) map.get("check")).setVisibility(View.VISIBLE);
				((ImageView) map.get("check")).setImageResource(R.drawable.book_test_wrong);
				((ImageView) map.get("range")).setImageResource(R.drawable.book_test_range_red);
				// With the isShowAnswer setting on, the option whose text matches the correct
				// translation is also shown green. One option always matches, so the loop ends on
				// its first pass.
				if (preferences.getBoolean("isShowAnswer", false)) {
					for (int i = 0; i < 4; i++) {
						if (((TextView) ((Map<String, Object>) layout1.getTag()).get("text")).getText().toString()
								.equals(testWordList.get(num).getTranslate())) {
							layout1.setBackgroundResource(R.drawable.book_test_item_green);
							break;
						}
						if (((TextView) ((Map<String, Object>) layout2.getTag()).get("text")).getText().toString()
								.equals(testWordList.get(num).getTranslate())) {
							layout2.setBackgroundResource(R.drawable.book_test_item_green);
							break;
						}
						if (((TextView) ((Map<String, Object>) layout3.getTag()).get("text")).getText().toString()
								.equals(testWordList.get(num).getTranslate())) {
							layout3.setBackgroundResource(R.drawable.book_test_item_green);
							break;
						}
						if (((TextView) ((Map<String, Object>) layout4.getTag()).get("text")).getText().toString()
								.equals(testWordList.get(num).getTranslate())) {
							layout4.setBackgroundResource(R.drawable.book_test_item_green);
							break;
						}
					}
				}
			}
		}
	}

	private void startPlay() {
		// Switches the icon to its animated drawable; the completion listener sets it back.
		testPlayImg.setImageResource(R.drawable.book_test_play);
		AnimationDrawable animationDrawable = (AnimationDrawable) testPlayImg.getDrawable();
		animationDrawable.start();
		// A local audio file is preferred; otherwise the stored audio path is passed to
		// playWebAudio.
		file = new File(dirStr + bookUtil.getResourceName(testWordList.get(num).getAudio()));
		if (file.exists())
			player.playAudio(dirStr + bookUtil.getResourceName(testWordList.get(num).getAudio()));
		else
			player.playWebAudio(context, testWordList.get(num).getAudio());
	}

	private void pausePlay() {
		// testPlayImg is null after an early finish in onCreate or after onDestroy, so both
		// players are paused only while the views exist.
		if (testPlayImg != null) {
			player.pausePlay();
			testPlayImg.setImageResource(R.drawable.book_test_play_3);
			rawPlayer.pausePlay();
		}
	}

	/**
	 * Shared click handler for all cards. Each card is a layout whose child 0 is the side shown at
	 * start and child 1 the side shown when turned. Its tag map holds the word id, an isIng flag
	 * and its latest flip animations.
	 */
	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Taps are ignored once every pair is matched, or while two cards are turned and
			// waiting to be judged.
			if ((Integer) numTextPoker.getTag() == pokerTestNum || itemLayoutList.size() > 1)
				return;
			final RelativeLayout itemLayout = (RelativeLayout) v;
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) itemLayout.getTag();
			// isIng blocks taps on a card whose flip is still running.
			if ((Boolean) map.get("isIng"))
				return;
			// New animations are made on each tap and stored as ani0 and ani1, so a later mismatch
			// or restart can turn this card back.
			final ScaleAnimation pokerShrinkAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f), pokerGrowAnim = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

			map.put("isIng", true);
			map.put("ani0", pokerShrinkAnim);
			map.put("ani1", pokerGrowAnim);
			itemLayout.setTag(map);

			pokerShrinkAnim.setDuration(200L);
			pokerGrowAnim.setDuration(200L);
			pokerShrinkAnim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Whichever side is showing shrinks away and is hidden, then the other side
					// grows in, so the same shrink animation turns a card either way.
					if (((RelativeLayout) v).getChildAt(0).getVisibility() == View.VISIBLE) {
						((RelativeLayout) v).getChildAt(0).setAnimation(null);
						((RelativeLayout) v).getChildAt(0).setVisibility(View.GONE);
						((RelativeLayout) v).getChildAt(1).setVisibility(View.VISIBLE);
						((RelativeLayout) v).getChildAt(1).startAnimation(pokerGrowAnim);
					} else {
						((RelativeLayout) v).getChildAt(1).setAnimation(null);
						((RelativeLayout) v).getChildAt(1).setVisibility(View.GONE);
						((RelativeLayout) v).getChildAt(0).setVisibility(View.VISIBLE);
						((RelativeLayout) v).getChildAt(0).startAnimation(pokerGrowAnim);
					}
				}
			});
			pokerGrowAnim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@SuppressWarnings("unchecked")
				@Override
				public void onAnimationEnd(Animation animation) {
					Map<String, Object> map = (Map<String, Object>) itemLayout.getTag();
					map.put("isIng", false);
					itemLayout.setTag(map);

					// Only the second card's finished flip judges the pair, so both cards are face
					// up before they are compared.
					if (itemLayoutList.size() == 2 && itemLayout.equals(itemLayoutList.get(1))) {
						Map<String, Object> map0 = (Map<String, Object>) itemLayoutList.get(0).getTag(), map1 = (Map<String, Object>) itemLayoutList
								.get(1).getTag();
						// Cards match when their word ids are equal, since each word yields one
						// picture card and one text card with the same id.
						if (map0.get("id").equals(map1.get("id"))) {
							rawPlayer.playRawAudio(context, R.raw.book_test_poker_right);
							itemLayoutList.get(0).setVisibility(View.INVISIBLE);
							itemLayoutList.get(1).setVisibility(View.INVISIBLE);
							// The tag holds the matched card count; for example, the third pair
							// raises it from 4 to 6 and shows 6/10.
							numTextPoker.setTag((Integer) numTextPoker.getTag() + 2);
							numTextPoker.setText(numTextPoker.getTag() + "/" + pokerTestNum);
							if ((Integer) numTextPoker.getTag() == pokerTestNum) {
								// After the last pair, hidden cards reappear one at a time every
								// 200 ms, first row then second. The restart image shows once no
								// card is left hidden.
								runnable = new Runnable() {
									@Override
									public void run() {
										// 测验已关闭, 控件已置空
										if (pokerContentLayout1 == null)
											return;
										boolean isBreak = false;
										for (int i = 0; i < pokerContentLayout1.getChildCount(); i++) {
											if (pokerContentLayout1.getChildAt(i).getVisibility() != View.VISIBLE) {
												pokerContentLayout1.getChildAt(i).setVisibility(View.VISIBLE);
												isBreak = true;
												break;
											}
										}
										if (!isBreak) {
											for (int i = 0; i < pokerContentLayout2.getChildCount(); i++) {
												if (pokerContentLayout2.getChildAt(i).getVisibility() != View.VISIBLE) {
													pokerContentLayout2.getChildAt(i).setVisibility(View.VISIBLE);
													isBreak = true;
													break;
												}
											}
										}
										if (isBreak)
											numTextPoker.postDelayed(runnable, 200);
										else
											pokerRestartImg.setVisibility(View.VISIBLE);
									}
								};
								numTextPoker.postDelayed(runnable, 200);
							}
						} else {
							// On a mismatch, each card's stored shrink animation runs on its face
							// side, turning both cards back.
							itemLayoutList.get(0).getChildAt(1).startAnimation((ScaleAnimation) map0.get("ani0"));
							itemLayoutList.get(1).getChildAt(1).startAnimation((ScaleAnimation) map1.get("ani0"));
						}
						// Emptied after judging so the next two taps form a new pair.
						itemLayoutList.clear();
					}
				}
			});

			// Tapping a card that is face up but not yet judged removes it and turns it back;
			// otherwise the card joins the pair and turns face up.
			if (itemLayoutList.contains(itemLayout)) {
				itemLayoutList.remove(itemLayout);
				((RelativeLayout) v).getChildAt(1).startAnimation(pokerShrinkAnim);
			} else {
				itemLayoutList.add(itemLayout);
				((RelativeLayout) v).getChildAt(0).startAnimation(pokerShrinkAnim);
			}
			rawPlayer.playRawAudio(context, R.raw.book_test_poker_select);
		}
	};

	/**
	 * Face-up cards awaiting judgement, at most two because of the guard in the listener.
	 */
	private List<RelativeLayout> itemLayoutList = new ArrayList<RelativeLayout>();

	// 图片卡与单词卡配对测验设置
	private void setTestPoker() {
		// The counter's tag holds the matched count as an Integer and is reset here along with its
		// text.
		numTextPoker.setTag(0);
		numTextPoker.setText("0/" + pokerTestNum);
		pokerRestartImg.setVisibility(View.INVISIBLE);
		// Removes the previous round's cards before the next five pairs are built.
		pokerContentLayout1.removeAllViews();
		pokerContentLayout2.removeAllViews();
		RelativeLayout pokerItemImgLayout, pokerItemTextLayout;
		LayoutParams params;
		for (int i = 0; i < (testWordList.size() > 5 ? 5 : testWordList.size()); i++) {
			// Each word used in the game has its test count raised, so on later restarts these
			// words sort behind less-tested ones.
			testWordList.get(i).setTestNum(testWordList.get(i).getTestNum() + 1);
			pokerItemImgLayout = (RelativeLayout) inflater
					.inflate(R.layout.activity_book_test_poker_item_image, new LinearLayout(context), false);
			pokerItemTextLayout = (RelativeLayout) inflater.inflate(R.layout.activity_book_test_poker_item_text,
					new LinearLayout(context), false);
			file = new File(dirStr + bookUtil.getResourceName(testWordList.get(i).getImg()));
			if (file.exists())
				imageLoader.displayImage(
						"file://" + dirStr + bookUtil.getResourceName(testWordList.get(i).getImg()),
						(ImageView) pokerItemImgLayout.findViewById(R.id.pokerFrontImg), imageCornerOptions);
			else
				imageLoader.displayImage(getString(R.string.appIpUpload) + testWordList.get(i).getImg(),
						(ImageView) pokerItemImgLayout.findViewById(R.id.pokerFrontImg), imageCornerOptions);
			// Cards are square, with a side of one seventh of windowArr[0]; inflating against a
			// LinearLayout parent gives the root LinearLayout params for this cast.
			params = (LayoutParams) pokerItemImgLayout.getLayoutParams();
			params.width = windowArr[0] / 7;
			params.height = params.width;
			pokerItemImgLayout.setLayoutParams(params);
			pokerItemImgLayout.setOnClickListener(listener);

			// Both cards of a pair get the same id so the listener can recognise a match.
			Map<String, Object> map = new HashMap<>();
			map.put("id", testWordList.get(i).getId());
			map.put("isIng", false);
			pokerItemImgLayout.setTag(map);

			((TextView) pokerItemTextLayout.findViewById(R.id.pokerFrontText)).setText(testWordList.get(i).getWord());
			params = (LayoutParams) pokerItemTextLayout.getLayoutParams();
			params.width = windowArr[0] / 7;
			params.height = params.width;
			pokerItemTextLayout.setLayoutParams(params);
			pokerItemTextLayout.setOnClickListener(listener);

			map = new HashMap<>();
			map.put("id", testWordList.get(i).getId());
			map.put("isIng", false);
			pokerItemTextLayout.setTag(map);

			// A coin flip decides which row gets the picture and which the word. Each card is
			// inserted at a random index from 0 to the row's current size, which shuffles each row
			// as it fills.
			if (random.nextInt(2) == 0) {
				pokerContentLayout1.addView(pokerItemImgLayout, random.nextInt(pokerContentLayout1.getChildCount() + 1));
				pokerContentLayout2.addView(pokerItemTextLayout,
						random.nextInt(pokerContentLayout2.getChildCount() + 1));
			} else {
				pokerContentLayout1.addView(pokerItemTextLayout,
						random.nextInt(pokerContentLayout1.getChildCount() + 1));
				pokerContentLayout2.addView(pokerItemImgLayout, random.nextInt(pokerContentLayout2.getChildCount() + 1));
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops audio whenever the activity leaves the foreground.
		pausePlay();
	}

	@Override
	protected void onDestroy() {
		// Fields are nulled so delayed card callbacks that run after destruction find null and
		// return.
		context = null;
		inflater = null;
		dirStr = null;
		file = null;
		preferences = null;
		random = null;
		testWordList = null;
		answerList = null;
		player.stopPlay();
		player = null;
		rawPlayer.stopPlay();
		rawPlayer = null;
		// 单词不足时onCreate提前结束，imageLoader未初始化
		if (imageLoader != null)
			imageLoader.clearMemoryCache();
		imageLoader = null;
		imageOptions = null;
		// Swaps in an empty layout so the test views are detached before their references are
		// dropped.
		setContentView(R.layout.view_null);
		exitText = null;
		numText = null;
		testPlayImg = null;
		testTitleText = null;
		testBtnText = null;
		lastLayout = null;
		layout1 = null;
		layout2 = null;
		layout3 = null;
		layout4 = null;
		imageView1 = null;
		imageView2 = null;
		imageView3 = null;
		imageView4 = null;
		rangeImg1 = null;
		rangeImg2 = null;
		rangeImg3 = null;
		rangeImg4 = null;
		checkImg1 = null;
		checkImg2 = null;
		checkImg3 = null;
		checkImg4 = null;
		testText1 = null;
		testText2 = null;
		testText3 = null;
		testText4 = null;
		resultLayout = null;
		resultAniImg = null;
		resultRestartImg = null;
		resultCloseImg = null;
		resultRightText = null;
		resultWrongText = null;
		wordLayout = null;
		pokerLayout = null;
		switchText = null;
		switchTextPoker = null;
		exitTextPoker = null;
		numTextPoker = null;
		pokerContentLayout1 = null;
		pokerContentLayout2 = null;
		pokerRestartImg = null;
		super.onDestroy();
	}

}
