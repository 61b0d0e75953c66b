/*
 * Runs a multiple-choice quiz over test items that arrive as JSON in the intent, keeps only items
 * that have question audio, and asks at most ten of them. onCreate parses the data, binds the
 * views and listeners, shuffles the list and calls setTest. Each setTest call advances the shared
 * index num, rebuilds the answer options as image tiles or text rows, and starts the question
 * audio. The bottom button works as a small state machine keyed on its displayed text: tapping an
 * answer sets it to confirm, confirm grades lastAnswerItemLayout and switches it to continue, and
 * continue either calls setTest again or shows the result panel. player handles question and
 * answer audio, while rawPlayer plays the bundled sound effects.
 */
package com.talneza.molishuwu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookContentTestChoice;
import com.talneza.molishuwu.util.BookUtil;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.util.MusicPlayer;
import com.talneza.molishuwu.weidgets.SingleLineZoomTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 书籍“学习内容选择题”界面
 */
public class BookTestChoiceActivity extends BaseActivity implements OnClickListener {
	/** 上下文*/
	private Context context;
	
	/** 布局加载器*/
	private LayoutInflater inflater;
	
	/** 测试内容的当前题目下标和通过数*/
	private int num = -1, rightNum = 0;
	
	/** 测试内容的题目数*/
	private int totalNum;
	
	/** 运行目录相关字符串*/
	private String dirStr;
	
	/** 运行文件*/
	private File file;
	
	/** 书籍相关工具*/
	private BookUtil bookUtil;
	
	/** 当前书籍*/
	private Book book = new Book();
	
	/** 测试内容的题目列表*/
	private List<BookContentTestChoice> testChoiceList = new ArrayList<BookContentTestChoice>();
	
	/** 共享参数*/
	private SharedPreferences preferences;
	
	/** 音频播放器*/
	private MusicPlayer player = new MusicPlayer();
	
	/** raw音频播放器*/
	private MusicPlayer rawPlayer = new MusicPlayer();
	
	/** 图片加载器*/
    private ImageLoader imageLoader;
 	
 	/** 图片加载配置*/
 	private DisplayImageOptions imageOptions;
	
	/** 退出按钮*/
	private TextView exitText;
	
	/** 顶部进度显示文本*/
	private TextView numText;
	
	/** 答案列表父布局*/
	private LinearLayout answerLayout;
	
	/** 最后一次点击的答案布局*/
	private LinearLayout lastAnswerItemLayout;
	
	/** 题目内容播放图标*/
	private ImageView testPlayImg;
	
	/** 答案播放图标*/
	private ImageView lastAnswerPlayImg;
	
	/** 题目文本*/
	private SingleLineZoomTextView titleText;
	
	/** 测试按钮文本*/
	private TextView testBtnText;
	
	/** 结果布局*/
	private RelativeLayout resultLayout;
	
	/** 顶部测试状态图片*/
	private ImageView resultAniImg;
	
	/** 重新测试按钮*/
	private ImageView resultRestartImg;
	
	/** 测试结果下方的关闭按钮*/
	private ImageView resultCloseImg;
	
	/** 测试结果通过数和未通过数*/
	private TextView resultRightText, resultWrongText;

	/**
	 * 创建界面
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_test_choice);
		
		// context is kept in a field because the anonymous listeners created in setTest use it
		// after onCreate returns.
		context = this;
		inflater = LayoutInflater.from(context);
		bookUtil = new BookUtil(context);
		// The "Settings" preferences are read only for the isShowAnswer flag when an answer is
		// graded wrong.
		preferences = getSharedPreferences("Settings", Context.MODE_PRIVATE);
		
		// Both extras are JSON strings; the book is needed only for its pack, which selects the
		// local resource directory in dirStr.
		book = new JsonToModel().analyze(getIntent().getStringExtra("book"), Book.class);
		testChoiceList = new JsonToModelList().analyze(getIntent().getStringExtra("testChoiceArr"), BookContentTestChoice.class);

		//筛选含有题目音频的测试内容
		Iterator<BookContentTestChoice> iterator = testChoiceList.iterator();
		// An explicit iterator is used so items can be removed while walking the list. Items whose
		// problemAudio is null or empty are dropped; an item whose audio is the text "undefined"
		// passes this filter, but setTest later hides its play icon.
		while (iterator.hasNext()) {
			BookContentTestChoice model = iterator.next();
			if (model.getProblemAudio() == null || model.getProblemAudio().equals(""))
				iterator.remove();
		}
		
		//当题目列表为空时弹出提示，并关闭界面；反之进行界面加载
		if (testChoiceList.size() < 1) {
			// With nothing left to ask, the screen closes and the else branch never runs. The
			// views stay unbound and setTest is never called, which is why pausePlay checks
			// testPlayImg for null.
			Toast.makeText(context, R.string.bookTestWordNone, Toast.LENGTH_LONG).show();
			finish();
		}
		else {
			//测试的题目数为读取的测试内容大于10时以10计算，否则以实际测试内容数量计算
			totalNum = testChoiceList.size() >= 10 ? 10 : testChoiceList.size();
			
			//构建数据目录字符串，用于确认本地文件是否存在
			dirStr = Environment.getExternalStorageDirectory() + getString(R.string.appDirectory) + bookUtil.getDir(book.getPack()) + File.separator;
			
			// 实例化图片加载配置并创建配置信息
			imageOptions = new ImageOptions().createOptions();

			// 获取图片加载实例，并初始化
			imageLoader = ImageLoader.getInstance();
			// ImageLoader is a process-wide singleton, so it is given a default configuration only
			// if no other screen has initialised it yet.
			if(!imageLoader.isInited()) {
				imageLoader.init(ImageLoaderConfiguration.createDefault(context));
			}
			
			//获取顶部退出文本引用
			exitText = (TextView)findViewById(R.id.exitText);
			
			//获取顶部进度显示文本引用
			numText = (TextView)findViewById(R.id.numText);
			
			//获取答案列表父布局
			answerLayout = (LinearLayout)findViewById(R.id.answerLayout);
			
			//获取题目内容播放图标引用
			testPlayImg = (ImageView)findViewById(R.id.testPlayImg);
			
			//获取题目文本
			titleText = (SingleLineZoomTextView)findViewById(R.id.titleText);
			
			//获取测试按钮文本引用
			testBtnText = (TextView)findViewById(R.id.testBtnText);
			
			//获取结果布局
			resultLayout = (RelativeLayout)findViewById(R.id.resultLayout);
			
			//获取顶部测试状态图片
			resultAniImg = (ImageView)findViewById(R.id.resultAniImg);
			
			//获取重新测试按钮
			resultRestartImg = (ImageView)findViewById(R.id.resultRestartImg);
			
			//获取测试结果下方的关闭按钮
			resultCloseImg = (ImageView)findViewById(R.id.resultCloseImg);
			
			//获取测试结果通过数和未通过数
			resultRightText = (TextView)findViewById(R.id.resultRightText);
			resultWrongText = (TextView)findViewById(R.id.resultWrongText);
			
			//播放顶部测试状态图片动画
    		AnimationDrawable animationDrawable = (AnimationDrawable)resultAniImg.getDrawable();
    		// The result animation starts once, at creation, so it is already running whenever the
    		// result layout is later made visible.
    		animationDrawable.start();
			
			//测试内容播放事件，播放完毕后恢复未播放状态
			player.getMediaPlayer().setOnCompletionListener(new OnCompletionListener() {
				// Question and answer audio share the same player, so this single completion
				// handler resets whichever of the two icons is currently set back to its idle
				// image.
				@Override
				public void onCompletion(MediaPlayer mp) {
					//将题目内容播放图标切换为未播放状态图片
					if (testPlayImg != null) {
						testPlayImg.setImageResource(R.drawable.book_test_choice_play_title_0);
					}

					//将测试内容答案播放图标切换为未播放状态图片
					if (lastAnswerPlayImg != null) {
						lastAnswerPlayImg.setImageResource(R.drawable.book_test_choice_play_answer_0);
					}
				}
			});
			
			//设置所有点击监听
			exitText.setOnClickListener(this);
			// Only the fixed controls are wired here; each answer option gets its own listeners
			// when setTest inflates it.
			testPlayImg.setOnClickListener(this);
			testBtnText.setOnClickListener(this);
			resultRestartImg.setOnClickListener(this);
			resultCloseImg.setOnClickListener(this);

			//打乱测试内容列表，并设置测试
			Collections.shuffle(testChoiceList);
			// num starts at -1, so this first setTest call raises it to 0 and shows the first item
			// of the shuffled list.
			setTest();
		}
	}
	
	/**
	 * 所有按钮点击事件
	 */
	@Override
	public void onClick(View view) {
		// Clicks are dispatched by view id. The answer options are not routed through here.
		switch (view.getId()) {
		
		/**
		 * 退出按钮点击
		 */
		case R.id.exitText:
			//弹出测试暂停提示框
			final AlertDialog pauseDialog = new AlertDialog.Builder(context).create();
			// The exit dialog's layout is set on its window after show(), once the window exists.
			// Touching outside the dialog or tapping continue only dismisses it, while the exit
			// button also closes the screen.
			pauseDialog.setCanceledOnTouchOutside(true);
			pauseDialog.show();
			Window window = pauseDialog.getWindow();
			window.setContentView(R.layout.activity_book_test_exit_dialog);
			
			//结束测试暂停
			window.findViewById(R.id.continueBtn).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pauseDialog.dismiss();
				}
			});
			
			//关闭界面并结束测试
			window.findViewById(R.id.exitBtn).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pauseDialog.dismiss();
					finish();
				}
			});
			break;
		
		/**
		 * 题目内容播放图标点击
		 */
		case R.id.testPlayImg:
			// Replays the current question's audio from the start of startPlay, resetting any
			// answer icon that was animating.
			startPlay();
			break;
			
		/**
		 * 确认答案或继续下一题测试按钮点击
		 */
		case R.id.testBtnText:
			//当测试按钮显示为“确认”时
			if (testBtnText.getText().toString().equals(getString(R.string.bookTestConfirm))) {
				
				// This branch is reachable only after an answer tap, because only those handlers
				// set the confirm text, so lastAnswerItemLayout is set here. Its tag is the option
				// slot 0 to 3. For example, choosing option C gives tag 2, which counts as correct
				// only if getIsCorrect_3() returns 1.
				boolean isOk = false;

				//获取当前测试内容，并获取当前测试内容的正确答案标识，进行比较
				BookContentTestChoice choice = (BookContentTestChoice)titleText.getTag();
				int lastIndex = Integer.parseInt(lastAnswerItemLayout.getTag().toString());
				if (lastIndex == 0 && choice.getIsCorrect_1() == 1) {
					isOk = true;
				}
				else if (lastIndex == 1 && choice.getIsCorrect_2() == 1) {
					isOk = true;
				}
				else if (lastIndex == 2 && choice.getIsCorrect_3() == 1) {
					isOk = true;
				}
				else if (lastIndex == 3 && choice.getIsCorrect_4() == 1) {
					isOk = true;
				}

				//根据答案正确与否，设置答案选项图片和文字的状态
				ImageView testResultImg = (ImageView)lastAnswerItemLayout.findViewById(R.id.resultImg);
				// The result mark is shown on the chosen option whether the answer was right or
				// wrong.
				testResultImg.setVisibility(View.VISIBLE);

				//答案正确：增加测试内容特征值，并播放“恭喜”音频
				if (isOk) {
					// testNum is stored on the item itself and outlives the round; the restart
					// sort uses it. rightNum counts correct answers in this round only.
					testChoiceList.get(num).setTestNum(testChoiceList.get(num).getTestNum() +  1);
					rightNum++;
					rawPlayer.playRawAudio(context, R.raw.book_test_yes);

					//设置答案选项图片为“正确”状态
					if ((int)answerLayout.getTag() == 1) {
						testResultImg.setImageResource(R.drawable.book_test_right);
					}
					//设置答案选项文字为“正确”状态
					else {
						testResultImg.setImageResource(R.drawable.book_test_spell_right);
					}
				}
				//答案错误：播放“抱歉”音频
				else {
					rawPlayer.playRawAudio(context, R.raw.no);

					//设置答案选项图片为“错误”状态
					if ((int)answerLayout.getTag() == 1) {
						testResultImg.setImageResource(R.drawable.book_test_wrong);
						
						// Turns the chosen tile red: the wrong mark, the background frame, and the
						// letter's colour and background.
						ImageView spellResultImg = (ImageView)lastAnswerItemLayout.findViewById(R.id.resultImg);
						spellResultImg.setImageResource(R.drawable.book_test_wrong);
						lastAnswerItemLayout.findViewById(R.id.bgLayout).setBackgroundResource(R.drawable.book_test_choice_image_bg_red);
						TextView numText = (TextView)lastAnswerItemLayout.findViewById(R.id.numText);
						numText.setTextColor(ContextCompat.getColor(context, R.color.bookTestChoiceAnswerWrong));
						numText.setBackgroundResource(R.drawable.book_test_choice_num_bg_red);
					}
					//设置答案选项文字为“错误”状态
					else {
						testResultImg.setImageResource(R.drawable.book_test_spell_wrong);
						
						ImageView spellPointImg = (ImageView)lastAnswerItemLayout.findViewById(R.id.pointImg);
						spellPointImg.setImageResource(R.drawable.book_test_choice_play_point_wrong);
						TextView spellAnswerText = (TextView)lastAnswerItemLayout.findViewById(R.id.answerText);
						spellAnswerText.setTextColor(ContextCompat.getColor(context, R.color.bookTestChoiceAnswerWrong));
					}

					//当用户选择设置“显示答案”时，设置虚线和正确答案选项的样式
					if (preferences.getBoolean("isShowAnswer", false)) {
						View rightAnswerItemLayout = null;
						
						//答案选项下标为0
						if (choice.getIsCorrect_1() == 1) {
							rightAnswerItemLayout = getAnswerItemLayout(0);
						}
						//答案选项下标为1
						else if (choice.getIsCorrect_2() == 1) {
							rightAnswerItemLayout = getAnswerItemLayout(1);
						}
						//答案选项下标为2
						else if (choice.getIsCorrect_3() == 1) {
							rightAnswerItemLayout = getAnswerItemLayout(2);
						}
						//答案选项下标为3
						else if (choice.getIsCorrect_4() == 1) {
							rightAnswerItemLayout = getAnswerItemLayout(3);
						}

						//当解析到正确答案选项，则设置“正确”的样式
						if (rightAnswerItemLayout != null) {
							//答案选项显示为图片形式
							if ((int)answerLayout.getTag() == 1) {
								//设置背景虚线为“正确”状态
								rightAnswerItemLayout.findViewById(R.id.bgLayout).setBackgroundResource(R.drawable.book_test_choice_image_bg_green);
								
								//设置答案选项图片为“正确”状态
								ImageView spellResultImg = (ImageView)rightAnswerItemLayout.findViewById(R.id.resultImg);
								spellResultImg.setVisibility(View.VISIBLE);
								spellResultImg.setImageResource(R.drawable.book_test_right);
								
								//设置答案选项文字颜色为“正确”状态
								TextView numText = (TextView)rightAnswerItemLayout.findViewById(R.id.numText);
								numText.setTextColor(ContextCompat.getColor(context, R.color.bookTestChoiceAnswerRight));
								numText.setBackgroundResource(R.drawable.book_test_choice_num_bg_green);
							}
							//答案选项显示为文字形式
							else {
								//设置答案选项指针图片为“正确”状态
								ImageView spellPointImg = (ImageView)rightAnswerItemLayout.findViewById(R.id.pointImg);
								spellPointImg.setImageResource(R.drawable.book_test_choice_play_point_right);
								
								//设置答案选项文字颜色为“正确”状态
								TextView spellAnswerText = (TextView)rightAnswerItemLayout.findViewById(R.id.answerText);
								spellAnswerText.setTextColor(ContextCompat.getColor(context, R.color.bookTestChoiceAnswerRight));
								
								//设置答案选项图片为“正确”状态
								ImageView spellResultImg = (ImageView)rightAnswerItemLayout.findViewById(R.id.resultImg);
								spellResultImg.setVisibility(View.VISIBLE);
								spellResultImg.setImageResource(R.drawable.book_test_spell_right);
							}
						}
					}
				}
				
				//将确认按钮更改为“继续”按钮
				testBtnText.setText(R.string.bookTestContinue);
				// Once the button reads continue, both kinds of answer handler ignore taps, so the
				// graded choice can no longer be changed.
				testBtnText.setBackgroundResource(R.drawable.book_test_btn_continue);
			}
			//当测试按钮显示为“继续”时
			else if (testBtnText.getText().toString().equals(getString(R.string.bookTestContinue))) {
				
				//当测试进度未达到题目数时，继续开始新题目；当达到题目数时，播放结束音效并显示测试结果
				if (num < totalNum - 1) {
					// num is the index just answered. With totalNum 10, answering num 8 leads to
					// setTest, while answering num 9 fails the test and shows the results. Because
					// totalNum never exceeds the list size, setTest is never asked for an index
					// past the end of the list.
					setTest();
				}
				else {
					rawPlayer.playRawAudio(context, R.raw.end);
					// Wrong answers are derived rather than counted: 7 right out of 10 shows 3
					// wrong.
					resultRightText.setText(String.format(getString(R.string.bookTestResultRight), rightNum));
					resultWrongText.setText(String.format(getString(R.string.bookTestResultWrong), totalNum - rightNum));
					
					resultLayout.setVisibility(View.VISIBLE);
				}
			}
			break;
			
		/**
		 * 重新测试按钮点击
		 */
		case R.id.resultRestartImg:
			//进度归零
			num = -1;
			// Resetting num to -1 makes the next setTest start at index 0. totalNum is left
			// unchanged, so the new round again asks the first totalNum items of the reordered
			// list.
			rightNum = 0;
			resultLayout.setVisibility(View.GONE);
			// Stops the end-of-test sound effect if it is still playing.
			rawPlayer.pausePlay();
			
			//打乱测试内容，并按答对次数升序排列，使答对次数少的排在前面
			Collections.shuffle(testChoiceList);
			// Collections.sort is stable, so after the shuffle, items with equal testNum keep a
			// random order among themselves. For example, counts 1, 0, 2, 0 put the two zero-count
			// items first in shuffled order, then the 1, then the 2.
			Collections.sort(testChoiceList, new Comparator<BookContentTestChoice>() {
				@Override
				public int compare(BookContentTestChoice o1, BookContentTestChoice o2) {
					return o1.getTestNum().compareTo(o2.getTestNum());
				}
			});
			
			setTest();
			break;
			
		/**
		 * 测试结果下方的关闭按钮点击
		 */
		case R.id.resultCloseImg:
			// Closes the screen directly, without the pause dialog that the top exit button shows.
			finish();
			break;
		}
	}
	
	/**
	 * 下标对应的答案选项布局：空的选项没有加载，布局位置可能与下标不同，按标签查找
	 */
	private View getAnswerItemLayout(int index) {
		// Linear search over the options actually added. For example, if option B is empty, the
		// children carry tags 0, 2 and 3, and index 2 is found at child position 1. Returns null
		// when no child has that tag.
		for (int i = 0; i < answerLayout.getChildCount(); i++) {
			if ((int) answerLayout.getChildAt(i).getTag() == index) {
				return answerLayout.getChildAt(i);
			}
		}
		return null;
	}
	
	/**
	 * 设置测试
	 */
	private void setTest() {
		//自增下标，加载下一个题目
		num++;
		
		//更新测试当前进度的总题目数
		numText.setText(new StringBuilder().append(num + 1).append("/").append(totalNum).toString());
		
		//获取测试内容当前下标的题目，并添加标签
		BookContentTestChoice choice = testChoiceList.get(num);
		// num was just incremented, so the progress text reads num + 1 of totalNum, for example
		// 1/10 on the first call. The item is stored as titleText's tag so the confirm branch can
		// grade against it.
		titleText.setTag(choice);
		
		//设置题目文本
		titleText.setText(choice.getProblem());
		
		//清空答案列表布局，并将最后选中和播放音频的控件置为空
		answerLayout.removeAllViews();
		// Clearing both references means confirm cannot act on an option from the previous
		// question, and the completion handler will not touch a removed icon.
		lastAnswerPlayImg = null;
		lastAnswerItemLayout = null;

		//当题目包含图片时
		if ((choice.getAnswerImg_1() != null && !choice.getAnswerImg_1().equals("")) || 
				(choice.getAnswerImg_2() != null && !choice.getAnswerImg_2().equals("")) || 
				(choice.getAnswerImg_3() != null && !choice.getAnswerImg_3().equals("")) || 
				(choice.getAnswerImg_4() != null && !choice.getAnswerImg_4().equals(""))) {
			
			//将标识设为1，更改为水平，加载答案列表布局
			answerLayout.setTag(1);
			// Image mode is chosen if any one of the four answer images is non-empty; in that case
			// the text answers and answer audio are not used at all.
			answerLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			// There are always four fixed slots. Empty slots are skipped, but the slot index
			// itself is kept as each view's tag, so it still maps to isCorrect_(i+1).
			for (int i = 0; i < 4; i++) {
				//根据下标设置题目，以及下标对应的字母
				String img = null, letter = null;
				if (i == 0) {
					img = choice.getAnswerImg_1();
					letter = "A";
				}
				else if (i == 1) {
					img = choice.getAnswerImg_2();
					letter = "B";
				}
				else if (i == 2) {
					img = choice.getAnswerImg_3();
					letter = "C";
				}
				else if (i == 3) {
					img = choice.getAnswerImg_4();
					letter = "D";
				}
				
				//当题目存在时加载答案
				if (img != null && !img.equals("")){
					//加载图片题目答案布局
					final LinearLayout answerItemLayout = (LinearLayout) inflater.inflate(R.layout.activity_book_test_choice_answer_img, new LinearLayout(context), false);
					// The tag is what the confirm branch parses, and what getAnswerItemLayout
					// matches.
					answerItemLayout.setTag(i);
					answerLayout.addView(answerItemLayout);

					//获取题目设置字母
					TextView numText = (TextView)answerItemLayout.findViewById(R.id.numText);
					numText.setText(letter);
					
					//将题目背景高度设为父布局高度减去50dp
					answerLayout.post(new Runnable() {
						// The post runs after layout, when answerLayout has a height. If that
						// height is still 0, the tile keeps the height from its layout. For
						// example, a 400px parent with dp2px(50) giving 100 makes the background
						// 300px tall.
						@Override
						public void run() {
							if (answerLayout.getHeight() != 0) {
								RelativeLayout bgLayout = (RelativeLayout)answerItemLayout.findViewById(R.id.bgLayout);
								LayoutParams params = (LayoutParams)bgLayout.getLayoutParams();
								params.height = answerLayout.getHeight() - new DisplayUtil().dp2px(context, 50);
								bgLayout.setLayoutParams(params);
							}
						}
					});

					//获取图片题目图片
					ImageView bgImg = (ImageView)answerItemLayout.findViewById(R.id.bgImg);
					
					//设置题目内容图片，本地文件存在时加载本地路径；反之加载上传地址下的网络图片
					file = new File(new StringBuilder().append(dirStr).append(bookUtil.getResourceName(img)).toString());
					if (file.exists()) {
						//使用imageLoader加载图片
						imageLoader.displayImage("file://" + dirStr + bookUtil.getResourceName(img), bgImg, imageOptions);
					}
					else {
						//使用imageLoader加载图片
						imageLoader.displayImage(new StringBuilder().append(context.getString(R.string.appIpUpload)).append(img).toString(), bgImg, imageOptions);
					}
					
					//答案点击事件
					answerItemLayout.setOnClickListener(new OnClickListener() {
						// Selecting a tile first restores the previously selected tile to its
						// plain frame and grey letter, then marks this tile green. Any accepted
						// tap, including tapping the same tile again, sets the button to confirm.
						@Override
						public void onClick(View v) {
							//文字按钮为“继续时”，禁止点击事件
							if (!testBtnText.getText().toString().equals(getString(R.string.bookTestContinue))) {
								//如果上一次选择布局不为空，更改上一次为未选中状态
								if (lastAnswerItemLayout != null) {
									//设置背景为无虚线和边框的形式
									lastAnswerItemLayout.findViewById(R.id.bgLayout).setBackgroundResource(R.drawable.book_test_choice_image_bg);
									
									TextView lastNumText = (TextView)lastAnswerItemLayout.findViewById(R.id.numText);
									lastNumText.setTextColor(ContextCompat.getColor(context, R.color.c666666));
									lastNumText.setBackgroundResource(R.drawable.book_test_choice_num_bg);
								}
								
								//将本次点击设为最后一次点击的答案，更改当前选择布局为设置边框的绿色背景形式
								lastAnswerItemLayout = answerItemLayout;
								
								//设置背景为带有虚线和边框的样式
								answerItemLayout.findViewById(R.id.bgLayout).setBackgroundResource(R.drawable.book_test_choice_image_bg_green);
								
								//设置字母为绿色
								TextView numText = (TextView)lastAnswerItemLayout.findViewById(R.id.numText);
								numText.setTextColor(ContextCompat.getColor(context, R.color.bookTestChoiceAnswerRight));
								numText.setBackgroundResource(R.drawable.book_test_choice_num_bg_green);
								
								//播放选中音效，设置文字按钮为“确认”
								rawPlayer.playRawAudio(context, R.raw.select);
								testBtnText.setText(R.string.bookTestConfirm);
								testBtnText.setBackgroundResource(R.drawable.book_test_btn_confirm);
							}
						}
					});
				}
			}
		}
		//为文字形式题目时
		else {
			//将标识设为2，更改为垂直，加载答案列表布局
			answerLayout.setTag(2);
			// Text mode stacks the options vertically. Each row can have its own audio button
			// alongside the tap-to-select behaviour.
			answerLayout.setOrientation(LinearLayout.VERTICAL);
			
			for (int i = 0; i < 4; i++) {
				//根据下标设置题目内容和音频
				String answer = null, audio = null;
				if (i == 0) {
					answer = choice.getAnswer_1();
					audio = choice.getAnswerAudio_1();
				}
				else if (i == 1) {
					answer = choice.getAnswer_2();
					audio = choice.getAnswerAudio_2();
				}
				else if (i == 2) {
					answer = choice.getAnswer_3();
					audio = choice.getAnswerAudio_3();
				}
				else if (i == 3) {
					answer = choice.getAnswer_4();
					audio = choice.getAnswerAudio_4();
				}
				
				// A slot with no answer text is skipped, so its index is missing from the
				// children's tags.
				if (answer != null && !answer.equals("")) {
					//加载答案布局
					final LinearLayout answerItemLayout = (LinearLayout) inflater.inflate(R.layout.activity_book_test_choice_answer, new LinearLayout(context), false);
					answerItemLayout.setTag(i);
					answerLayout.addView(answerItemLayout);
					
					//获取答案内容，并设置
					final SingleLineZoomTextView answerText = (SingleLineZoomTextView)answerItemLayout.findViewById(R.id.answerText);
					answerText.setText(answer);
					
					//获取答案内容音频播放按钮
					ImageView playImg = (ImageView)answerItemLayout.findViewById(R.id.playImg);
					// The audio path is kept in the icon's tag so the shared click handler can
					// read it from the clicked view.
					if (audio != null && !audio.equals("")) {
						playImg.setVisibility(View.VISIBLE);
						playImg.setTag(audio);

						//点击播放答案内容音频，以及设置样式
						playImg.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								//题目内容播放按钮显示为关闭状态
								testPlayImg.setImageResource(R.drawable.book_test_choice_play_title_0);

								//首次播放时为空，需要判断
								if (lastAnswerPlayImg != null) {
									lastAnswerPlayImg.setImageResource(R.drawable.book_test_choice_play_answer_0);
								}

								//记录播放按钮，并播放答案内容音频
								lastAnswerPlayImg = (ImageView)v;
								
								//设置答案播放按钮显示为开启状态
								lastAnswerPlayImg.setImageResource(R.drawable.book_test_play_choice_answer);
								// The cast relies on book_test_play_choice_answer being an
								// animation drawable.
								AnimationDrawable animationDrawable = (AnimationDrawable)lastAnswerPlayImg.getDrawable();
								animationDrawable.start();

								//当资源存在时，加载本地音频
								file = new File(new StringBuilder().append(dirStr).append(bookUtil.getResourceName(lastAnswerPlayImg.getTag().toString())).toString());
								if (file.exists()) {
									player.playAudio(new StringBuilder().append(dirStr).append(bookUtil.getResourceName(lastAnswerPlayImg.getTag().toString())).toString());
								}
								//当资源不存在时，加载URL路径音频
								else {
									player.playWebAudio(context, lastAnswerPlayImg.getTag().toString());
								}
							}
						});
					}
					else {
						playImg.setVisibility(View.GONE);
					}
					
					//答案点击事件
					answerItemLayout.setOnClickListener(new OnClickListener() {
						// Mirrors the image-tile handler, but restyles the text colour and pointer
						// image instead of the frame and letter.
						@Override
						public void onClick(View v) {
							//文字按钮为“继续时”，禁止点击事件
							if (!testBtnText.getText().toString().equals(getString(R.string.bookTestContinue))) {
								//如果上一次选择布局不为空，更改上一次为未选中状态
								if (lastAnswerItemLayout != null) {
									TextView lastAnswerText = (TextView)lastAnswerItemLayout.findViewById(R.id.answerText);
									lastAnswerText.setTextColor(ContextCompat.getColor(context, R.color.c666666));
									
									ImageView lastPointImg = (ImageView)lastAnswerItemLayout.findViewById(R.id.pointImg);
									lastPointImg.setImageResource(R.drawable.book_test_choice_play_point_normal);
								}
								
								//将本次点击设为最后一次点击的答案
								lastAnswerItemLayout = answerItemLayout;
								
								//设置内容为绿色
								answerText.setTextColor(ContextCompat.getColor(context, R.color.bookTestChoiceAnswerRight));
								
								//设置指针图片为绿色
								ImageView pointImg = (ImageView)v.findViewById(R.id.pointImg);
								// v is the clicked row itself, so this finds the row's own pointer
								// image.
								pointImg.setImageResource(R.drawable.book_test_choice_play_point_right);
								
								//播放选中音效，设置文字按钮为“确认”
								rawPlayer.playRawAudio(context, R.raw.select);
								testBtnText.setText(R.string.bookTestConfirm);
								testBtnText.setBackgroundResource(R.drawable.book_test_btn_confirm);
							}
						}
					});
				}
			}
		}
		
		//设置测试按钮为初始状态
		testBtnText.setText(R.string.bookTestMake);
		// The initial text matches neither confirm nor continue, so tapping the button before
		// choosing an answer does nothing in onClick.
		testBtnText.setBackgroundResource(R.drawable.book_test_btn_make);
		
		//当该测试内容存在音频时，开启播放
		if (choice.getProblemAudio() != null && !choice.getProblemAudio().equals("") && !choice.getProblemAudio().equals("undefined")) {
			// Items whose audio is missing, empty or "undefined" hide the play icon and skip
			// autoplay; otherwise the question audio starts as soon as the question appears.
			testPlayImg.setVisibility(View.VISIBLE);
			startPlay();
		}
		else {
			testPlayImg.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 开始播放测试内容音频
	 */
	private void startPlay() {
		//未播放过答案音频时为空，需要判断
		if (lastAnswerPlayImg != null) {
			// Any answer icon left animating is reset, because question and answer audio share one
			// player.
			lastAnswerPlayImg.setImageResource(R.drawable.book_test_choice_play_answer_0);
		}

		//设置播放按钮显示为开启状态
		testPlayImg.setImageResource(R.drawable.book_test_play_choice_title);
		// The cast relies on book_test_play_choice_title being an animation drawable; the
		// completion handler swaps it back to the static image.
		AnimationDrawable animationDrawable = (AnimationDrawable)testPlayImg.getDrawable();
		animationDrawable.start();
		
		//当默认的本地文件存在时，加载本地的音频文件
		file = new File(new StringBuilder().append(dirStr).append(bookUtil.getResourceName(testChoiceList.get(num).getProblemAudio())).toString());
		// Plays the current item, testChoiceList.get(num), from the local file if it exists, or
		// else from its web address.
		if (file.exists()) {
			player.playAudio(new StringBuilder().append(dirStr).append(bookUtil.getResourceName(testChoiceList.get(num).getProblemAudio())).toString());
		}
		else {
			player.playWebAudio(context, testChoiceList.get(num).getProblemAudio());
		}
	}
	
	/**
	 * 暂停播放测试内容音频
	 */
	private void pausePlay() {
		// testPlayImg is null when onCreate closed the screen early for an empty list, and that
		// check guards both players here.
		if (testPlayImg != null) {
			//暂停音频播放器
			player.pausePlay();
			
			//将音频播放图标切换为关闭状态
			testPlayImg.setImageResource(R.drawable.book_test_choice_play_title_0);
			
			//暂停raw音效播放
			rawPlayer.pausePlay();
    	}
	}
	
	/**
	 * 横竖屏切换事件
	 */
  	@Override
  	public void onConfigurationChanged(Configuration newConfig) {
        // Only delegates to the superclass; no views or quiz state are rebuilt here.
        super.onConfigurationChanged(newConfig);
  	}
  	
  	/**
	 * 暂停时，暂停音频播放
	 */
  	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen pauses the question or answer audio and any sound effect, and resets
		// the question icon.
		pausePlay();
	}
	
	/**
	 * 销毁界面
	 */
	@Override
	protected void onDestroy() {
		// The data references are dropped before the players are stopped, and both players are
		// stopped before being nulled.
		context = null;
		inflater = null;
		dirStr = null;
		file = null;
		bookUtil = null;
		book = null;
		preferences = null;
		testChoiceList = null;
		
		player.stopPlay();
		player = null;
		
		rawPlayer.stopPlay();
		rawPlayer = null;
		
		// The layout is swapped for an empty one before the view fields are cleared.
		setContentView(R.layout.view_null);
		
		exitText = null;
		numText = null;
		answerLayout = null;
		lastAnswerItemLayout = null;
		testPlayImg = null;
		lastAnswerPlayImg = null;
		titleText = null;
		testBtnText = null;
		resultLayout = null;
		resultAniImg = null;
		resultRestartImg = null;
		resultCloseImg = null;
		resultRightText = null;
		resultWrongText = null;
		
		// The superclass is called last, after all fields have been released.
		super.onDestroy();
	}
}
