/*
 * Runs a phrase quiz for one book. onCreate reads the book and its phrase items from JSON intent
 * extras, drops items without audio, shuffles them and caps a round at ten questions. setTest
 * advances the shared index num and builds either a drag-the-words-into-order puzzle (test type 0)
 * or a four-option fill-in-the-blank, then plays that item's audio. The bottom button's label
 * (make, confirm, continue) is the quiz state that onClick branches on: confirm grades the answer
 * and updates rightNum and the item's pass count, and continue moves on or shows the result panel.
 * Restart reorders items so those answered correctly least often come first.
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
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookContentTestPhrase;
import com.talneza.molishuwu.util.BookUtil;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.util.MusicPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BookTestPhraseActivity extends BaseActivity implements OnClickListener {

	/**
	 * Set to this activity in onCreate and cleared in onDestroy; used for the players, toasts and
	 * views created at runtime.
	 */
	private Context context;
	
	/**
	 * Local folder for this book's audio; startPlay appends the item's resource name to it and
	 * plays the file when it exists.
	 */
	private String dirStr;
	private File file;

	private BookUtil bookUtil;
	private DisplayUtil displayUtil = new DisplayUtil();
	/**
	 * Display size from DisplayUtil; index 0 drives horizontal sizing and index 1 vertical
	 * placement of the sorting rows.
	 */
	private int[] windonArr;
	/**
	 * Read only for the isShowAnswer flag, which decides whether the correct option is highlighted
	 * after a wrong choice.
	 */
	private SharedPreferences preferences;
	
	private Book book = new Book();
	/**
	 * Items with audio, shuffled; only the first totalNum entries are used in a round.
	 */
	private List<BookContentTestPhrase> testPhraseList = new ArrayList<BookContentTestPhrase>();
	
	/**
	 * Index of the current item; starts at -1 so that the increment at the top of setTest makes
	 * the first item 0.
	 */
	private int num = -1;
	/**
	 * Questions per round, the smaller of the item count and ten.
	 */
	private int totalNum;
	/**
	 * Correct answers this round; the result panel shows it and shows totalNum minus it as wrong.
	 */
	private int rightNum = 0;
	
	private TextView exitText;
	private TextView numText;
	
	private ImageView testPlayImg;
	private ImageView testResultImg;
	/**
	 * Its text is the quiz state that onClick and the touch handlers test; for sorting questions
	 * its tag holds the assembled answer string.
	 */
	private TextView testBtnText;
	
	private RelativeLayout answerSortLayout;
	
	private LinearLayout answerSelectLayout;
	private TextView answerSelectTitleText1;
	private TextView answerSelectTitleText2;
	private TextView answerSelectTitleText3;
	/**
	 * Its tag holds the option TextView currently picked in a choice question; onClick reads it to
	 * grade the answer.
	 */
	private LinearLayout answerSelectBtnLayout1;
	private LinearLayout answerSelectBtnLayout2;
	
	private RelativeLayout resultLayout;
	private ImageView resultAniImg;
	private ImageView resultRestartImg;
	private ImageView resultCloseImg;
	private TextView resultRightText;
	private TextView resultWrongText;
	
	/**
	 * Plays the item's spoken audio; rawPlayer plays the short effect sounds, so an effect does
	 * not go through the item audio player.
	 */
	private MusicPlayer player = new MusicPlayer();
	private MusicPlayer rawPlayer = new MusicPlayer();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_test_phrase);
		
		context = this;
		
		bookUtil = new BookUtil(context);
		windonArr = displayUtil.GetDisplayWindow(this);
		preferences = this.getSharedPreferences("Settings", MODE_PRIVATE);
		
		// Both extras are JSON strings turned into models here; the phrase list replaces the empty
		// list from the field initializer.
		book = new JsonToModel().analyze(getIntent().getStringExtra("book"), Book.class);
		testPhraseList = new JsonToModelList().analyze(getIntent().getStringExtra("testPhraseArrNew"), BookContentTestPhrase.class);
		
		// Removes items whose audio is null or empty through the iterator, so the list can shrink
		// while it is being walked.
		for(Iterator<BookContentTestPhrase> it = testPhraseList.iterator(); it.hasNext();){
			BookContentTestPhrase model = it.next();
			if(model.getAudio() == null || model.getAudio().equals("")){
				it.remove();
			}
		}
		// With nothing left the activity finishes at once; the else branch keeps view lookup and
		// setTest from running on an empty list.
		if(testPhraseList.size() < 1){
			Toast.makeText(context, R.string.bookTestWordNone, Toast.LENGTH_LONG).show();
			finish();
		}
		else{
			// For example 14 usable items give 10 questions and 6 items give 6.
			totalNum = testPhraseList.size() >= 10? 10:testPhraseList.size();
			
			dirStr = Environment.getExternalStorageDirectory() + getString(R.string.appDirectory) + bookUtil.getDir(book.getPack()) + File.separator;
			
			exitText = (TextView) findViewById(R.id.exitText);
			numText = (TextView) findViewById(R.id.numText);
			
			testPlayImg = (ImageView) findViewById(R.id.testPlayImg);
			testResultImg = (ImageView) findViewById(R.id.testResultImg);
			testBtnText = (TextView) findViewById(R.id.testBtnText);
			
			answerSortLayout = (RelativeLayout) findViewById(R.id.answerSortLayout);
			
			answerSelectLayout = (LinearLayout) findViewById(R.id.answerSelectLayout);
			answerSelectTitleText1 = (TextView) findViewById(R.id.answerSelectTitleText1);
			answerSelectTitleText2 = (TextView) findViewById(R.id.answerSelectTitleText2);
			answerSelectTitleText3 = (TextView) findViewById(R.id.answerSelectTitleText3);
			answerSelectBtnLayout1 = (LinearLayout) findViewById(R.id.answerSelectBtnLayout1);
			answerSelectBtnLayout2 = (LinearLayout) findViewById(R.id.answerSelectBtnLayout2);
			
			resultLayout = (RelativeLayout) findViewById(R.id.resultLayout);
			resultAniImg = (ImageView) findViewById(R.id.resultAniImg);
			resultRestartImg = (ImageView) findViewById(R.id.resultRestartImg);
			resultCloseImg = (ImageView) findViewById(R.id.resultCloseImg);
			resultRightText = (TextView) findViewById(R.id.resultRightText);
			resultWrongText = (TextView) findViewById(R.id.resultWrongText);
			
			// The drawable in the layout must be an AnimationDrawable or this cast fails; it
			// starts the looping animation on the result panel.
			AnimationDrawable anim = (AnimationDrawable) resultAniImg.getDrawable();
			anim.start();
			
			player.getMediaPlayer().setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// The null check covers a completion that arrives after onDestroy has cleared
					// the view fields.
					if(testPlayImg != null) testPlayImg.setImageResource(R.drawable.book_test_play_3);
				}
			});//播放结束后改回静画
			
			exitText.setOnClickListener(this);
			
			testPlayImg.setOnClickListener(this);
			testBtnText.setOnClickListener(this);
			
			resultRestartImg.setOnClickListener(this);
			resultCloseImg.setOnClickListener(this);
			
			// Shuffling before the first setTest makes each session start on a random item.
			Collections.shuffle(testPhraseList);
			
			setTest();
		}
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.exitText:
			// show() runs before the window content is replaced, so the dialog window exists when
			// its layout is swapped for the custom exit layout.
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
		case R.id.testPlayImg:
			startPlay();
			break;
		case R.id.testBtnText:
			// The button's label decides the action; labels are compared with the string
			// resources, so the same resources must be used wherever the label is set.
			if(testBtnText.getText().toString().equals(getString(R.string.bookTestConfirm))){
				if(testPhraseList.get(num).getTestType() == 0){
					if((testBtnText.getTag() != null) && (testBtnText.getTag().toString().equals(testPhraseList.get(num).getPhrase().trim()))){
						testPhraseList.get(num).setTestNum(testPhraseList.get(num).getTestNum() + 1);
						rightNum += 1;
						
						rawPlayer.playRawAudio(context, R.raw.book_test_yes);
						
						testResultImg.setVisibility(View.VISIBLE);
						testResultImg.setImageResource(R.drawable.book_test_phrase_right);
					}
					else{
						rawPlayer.playRawAudio(context, R.raw.no);
						
						testResultImg.setVisibility(View.VISIBLE);
						testResultImg.setImageResource(R.drawable.book_test_phrase_wrong);
					}
				}
				else{
					// Confirm only shows after an option was tapped, so this tag holds the picked
					// TextView; title 2's tag holds the correct option's TextView, and View
					// equality is identity.
					TextView selectText = (TextView) answerSelectBtnLayout1.getTag();
					if(answerSelectTitleText2.getTag().equals(answerSelectBtnLayout1.getTag())){
						testPhraseList.get(num).setTestNum(testPhraseList.get(num).getTestNum() + 1);
						rightNum += 1;
						
						rawPlayer.playRawAudio(context, R.raw.book_test_yes);
						
						testResultImg.setImageResource(R.drawable.book_test_phrase_right);
					}
					else{
						rawPlayer.playRawAudio(context, R.raw.no);
						
						testResultImg.setImageResource(R.drawable.book_test_phrase_wrong);
						
						selectText.setBackgroundResource(R.drawable.book_test_phrase_item_bg_word_wrong);
						// When the setting is on, the correct option is shown as well as the wrong
						// pick.
						if(preferences.getBoolean("isShowAnswer", false)){
							((TextView)answerSelectTitleText2.getTag()).setBackgroundResource(R.drawable.book_test_phrase_item_bg_word_right);
						}
					}
					// The mark is placed up and left of the picked option by 30% of its own size;
					// for an option at (400, 300) and a 60-pixel mark the margins are (382, 282).
					int[] locationArr = new int[2];
					selectText.getLocationInWindow(locationArr);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) testResultImg.getLayoutParams();
					params.setMargins((int) (locationArr[0] - testResultImg.getWidth() * 0.3), (int) (locationArr[1] - testResultImg.getHeight() * 0.3), 0, 0);
					testResultImg.setLayoutParams(params); 
					testResultImg.setVisibility(View.VISIBLE);
				}
				
				// Switching to continue locks the question, because the drag and option handlers
				// ignore input while this label shows.
				testBtnText.setText(R.string.bookTestContinue);
				testBtnText.setBackgroundResource(R.drawable.book_test_btn_continue);
			}
			else if(testBtnText.getText().toString().equals(getString(R.string.bookTestContinue))){
				// num is zero-based, so with totalNum 10 the results appear after the item at
				// index 9 is graded.
				if(num < totalNum - 1){
					setTest();
				}
				else{
					rawPlayer.playRawAudio(context, R.raw.end);
					
					resultRightText.setText(String.format(getString(R.string.bookTestResultRight), rightNum));
					resultWrongText.setText(String.format(getString(R.string.bookTestResultWrong), totalNum - rightNum));
					
					resultLayout.setVisibility(View.VISIBLE);
				}
			}
			break;
		case R.id.resultRestartImg:
			// Counters go back to their start values so the next setTest begins at item 0; the end
			// sound from rawPlayer is stopped.
			num = -1;
			rightNum = 0;
			resultLayout.setVisibility(View.GONE);
			
			rawPlayer.pausePlay();
			
			// Collections.sort is stable, so shuffling first keeps ties in random order while
			// items with a lower pass count move to the front and fill the next round first.
			Collections.shuffle(testPhraseList);
			Collections.sort(testPhraseList, new Comparator<BookContentTestPhrase>() {
				@Override
				public int compare(BookContentTestPhrase o1, BookContentTestPhrase o2) {
					return o1.getTestNum().compareTo(o2.getTestNum());
				}
			});
			setTest();
			break;
		case R.id.resultCloseImg:
			finish();
			break;
		default:
			break; 
		}
	}
	

	/**
	 * Advances to the next item and rebuilds the question area; callers must make sure num + 1 is
	 * still a valid index, which the start value -1 and the totalNum check in onClick provide.
	 */
	private void setTest(){
		num ++;
		numText.setText(new StringBuilder().append((num + 1)).append("/").append(totalNum).toString());
		
		// Every tile is one eighth of the screen width with a 0.475 aspect; on a 1920-pixel-wide
		// screen that gives 240 by 114.
		final int width = windonArr[0] / 8;
		final int height = (int) (width * 0.475);
		final BookContentTestPhrase phrase = testPhraseList.get(num);
		
		if(phrase.getTestType() == 0){
			answerSortLayout.setVisibility(View.VISIBLE);
			answerSelectLayout.setVisibility(View.GONE);
			
			String phraseTitle = phrase.getPhrase().trim();
			// Words are split on single spaces and shuffled; the list from Arrays.asList has a
			// fixed size but can still be shuffled in place.
			List<String> phraseTitleArr = Arrays.asList(phraseTitle.split(" "));
			Collections.shuffle(phraseTitleArr);
			
			// Starts the row at the left edge of a centred row of n tiles; four 240-pixel tiles on
			// 1920 pixels start at 480, while the tiles themselves step 1.1 widths apart.
			int marginLeftInit = (windonArr[0] - (phraseTitleArr.size() * width)) / 2;
			int marginTopInit = windonArr[1] / 2;
			
			// The result mark sits past the last slot and above it; with 4 words, width 240,
			// height 114 and a 1080 screen height, the margins come to (1440, 312).
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) testResultImg.getLayoutParams();
			params.width = (int) (width * 0.6);
			params.height = params.width;
			params.setMargins((int) (marginLeftInit + width * 0.7 + (phraseTitleArr.size() - 1)  * width * 1.1), 
					(int) (marginTopInit - height * 0.6 - height * 1.4), 
					0, 0);
			testResultImg.setLayoutParams(params);
			
			// Child order matters: green slots are added first, so slot i is also child i, which
			// is what a word's inWhere value and the answer-building loop rely on.
			answerSortLayout.removeAllViews();
			for(int i = 0;i < phraseTitleArr.size();i ++){
				ImageView greenImg = new ImageView(context);
				greenImg.setAdjustViewBounds(true);
				greenImg.setImageResource(R.drawable.book_test_phrase_item_bg_green);
				// Tagging a slot with viewType 1 is how the drop test tells slots from words; its
				// lastWordText entry later holds the word placed in it.
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("viewType", "1");
				greenImg.setTag(map);
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width, height);
				params1.setMargins((int) (marginLeftInit + width * i  * 1.1), (int) (marginTopInit - height * 1.4), 0, 0);
				greenImg.setLayoutParams(params1);
				answerSortLayout.addView(greenImg);
			}
			// Untagged white tiles sit at the words' starting places and stay behind when a word
			// is dragged away.
			for(int i = 0;i < phraseTitleArr.size();i ++){
				ImageView whiteImg = new ImageView(context);
				whiteImg.setAdjustViewBounds(true);
				whiteImg.setImageResource(R.drawable.book_test_phrase_item_bg_white);
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width, height);
				params1.setMargins((int) (marginLeftInit + width * i  * 1.1), (int) (marginTopInit + height * 0.4), 0, 0);
				whiteImg.setLayoutParams(params1);
				answerSortLayout.addView(whiteImg);
			}
			// Word tiles are added last so they draw above the slots and placeholders; they have
			// no tag until first touched.
			for(int i = 0;i < phraseTitleArr.size();i ++){
				TextView wordText = new TextView(context);
				wordText.setTextSize(16);
				wordText.setText(phraseTitleArr.get(i));
				wordText.setGravity(Gravity.CENTER);
				wordText.setTextColor(ContextCompat.getColor(context, R.color.white));
				wordText.setBackgroundResource(R.drawable.book_test_phrase_item_bg_word);
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width, height);
				params1.setMargins((int) (marginLeftInit + width * i  * 1.1), (int) (marginTopInit + height * 0.4), 0, 0);
				wordText.setLayoutParams(params1);
				answerSortLayout.addView(wordText);
				
				wordText.setOnTouchListener(new OnTouchListener() {
					// State kept across the events of one drag: the raw pointer position at down
					// and the margins the drag started from.
					private float downX;
					private float downY;
					private int leftMargin = -1;
					private int topMargin = -1;
					@Override
					public boolean onTouch(final View v, MotionEvent event) {
						// Once graded (continue showing) touches are still consumed but move
						// nothing.
						if(!testBtnText.getText().toString().equals(getString(R.string.bookTestContinue))){
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
								leftMargin = params.leftMargin;
								topMargin = params.topMargin;

								// The first touch records the word's home position and margins,
								// and sets inWhere to -1, meaning the word is in no slot.
								if(v.getTag() == null){
									Map<String,Object> map = new HashMap<String,Object>();
									map.put("viewType", "2");
									map.put("left", v.getLeft());
									map.put("top", v.getTop());
									map.put("leftMargin", leftMargin);
									map.put("topMargin", topMargin);
									map.put("inWhere", "-1");
									v.setTag(map);
								}
								
								downX = event.getRawX();
								downY = event.getRawY();
								break;
							// Margins are shifted by the raw pointer delta since down; a down at x
							// 500 and a move at x 560 moves the tile 60 pixels right of where it
							// started.
							case MotionEvent.ACTION_MOVE:
								float moveX = event.getRawX();
								float moveY = event.getRawY();
								float dx = moveX - downX;
								float dy = moveY - downY;
								
								RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) v.getLayoutParams();					
								params1.setMargins((int) (leftMargin + dx), (int) (topMargin + dy), 0, 0);
								v.setLayoutParams(params1);
								break;
							case MotionEvent.ACTION_UP:
								float upX = event.getRawX();
								float upY = event.getRawY();
								
								boolean isUpInRightImg = false;
								// Drop test: the raw up point is compared with each slot's box of
								// width by height; only tags with viewType 1 count, since word
								// tags use 2.
								for(int i = 0;i < answerSortLayout.getChildCount();i++){
									final View greenImg = answerSortLayout.getChildAt(i);
									Object tag = greenImg.getTag();
									if(tag != null){
										final Map<String,Object> greenImgMap = (Map<String, Object>) tag;
										if(greenImgMap.get("viewType").equals("1") && (greenImg.getLeft() < upX && upX < (greenImg.getLeft() + width)) && (greenImg.getTop() < upY && upY < (greenImg.getTop() + height))){
											isUpInRightImg = true;
											// A slot that already holds a word gives it up: the
											// reference is cleared and, if that word still records
											// this slot, it animates back home.
											if(greenImgMap.get("lastWordText") != null){
												final View lastWordText = (View) greenImgMap.get("lastWordText");
												greenImgMap.put("lastWordText", null);
												greenImg.setTag(greenImgMap);
												
												final Map<String, Object> lastWordMap = (Map<String, Object>) lastWordText.getTag();
												// A slot can still reference a word that has since
												// moved elsewhere; the inWhere check leaves such a
												// word where it is.
												if(lastWordMap.get("inWhere").equals(i + "")){
													lastWordMap.put("inWhere", "-1");
													lastWordText.setTag(lastWordMap);
													
													TranslateAnimation translate = new TranslateAnimation(0, (int)lastWordMap.get("left") - lastWordText.getLeft(), 0, (int)lastWordMap.get("top") - lastWordText.getTop());
													translate.setFillAfter(true);
													translate.setDuration(500);
													translate.setAnimationListener(new AnimationListener() {
														@Override
														public void onAnimationStart(Animation animation) {
														}
														@Override
														public void onAnimationRepeat(Animation animation) {
														}
														@Override
														public void onAnimationEnd(Animation animation) {
															lastWordText.clearAnimation();
														    // The translation is cleared before the home margins
														    // are set, so the view does not end up offset by
														    // both the animation and the new margins.
														    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lastWordText.getLayoutParams();
														    params.setMargins((int)(lastWordMap.get("leftMargin")), (int) (lastWordMap.get("topMargin")), 0, 0);
														    lastWordText.setLayoutParams(params);
														}
													});
													lastWordText.startAnimation(translate);
												}
											}
											
											// The dragged word records the slot's child index
											// before its animation runs.
											Map<String, Object> answerMap = (Map<String, Object>) v.getTag();
											answerMap.put("inWhere", i + "");
											v.setTag(answerMap);
											
											// Offsets come from the last layout positions, so the
											// animation carries the word from where it was dropped
											// onto the slot.
											int translateX = greenImg.getLeft() - v.getLeft();
											int translateY = greenImg.getTop() - v.getTop();
											
											TranslateAnimation translate = new TranslateAnimation(0, translateX, 0, translateY);
											translate.setFillAfter(true);
											translate.setDuration(500);
											translate.setAnimationListener(new AnimationListener() {
												@Override
												public void onAnimationStart(Animation animation) {
													
												}

												@Override
												public void onAnimationRepeat(Animation animation) {

												}

												@Override
												public void onAnimationEnd(Animation animation) {
													// The slot only takes ownership of the word when the
													// animation ends, after which the word is pinned to
													// the slot's margins.
													greenImgMap.put("lastWordText", v);
													greenImg.setTag(greenImgMap);
													
													v.clearAnimation();
												    RelativeLayout.LayoutParams rightViewParams = (RelativeLayout.LayoutParams) greenImg.getLayoutParams();
												    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
												    params.setMargins(rightViewParams.leftMargin, rightViewParams.topMargin, 0, 0);
												    v.setLayoutParams(params);

												    rawPlayer.playRawAudio(context, R.raw.select);
												    
												    // Walks the slots in child order, which is left to
												    // right, and appends each word that still names that
												    // slot in inWhere.
												    String answeString = "";
												    for(int j = 0;j < answerSortLayout.getChildCount();j++){
												    	View wordText = answerSortLayout.getChildAt(j);
														Object tag = wordText.getTag();
														if(tag != null){
															Map<String,Object> greenImgMap = (Map<String, Object>) tag;
															if(greenImgMap.get("viewType").equals("1") && (greenImgMap.get("lastWordText") != null)){
																TextView lastWordText = (TextView) greenImgMap.get("lastWordText");
																Map<String, Object> lastWordMap = (Map<String, Object>) lastWordText.getTag();
																if(lastWordMap.get("inWhere").equals(j + "")){
																	answeString += lastWordText.getText().toString() + " ";
																}
															}
														}
												    }
												    answeString = answeString.trim();
												    if(answeString.length() == testPhraseList.get(num).getPhrase().trim().length()){
												    	testBtnText.setTag(answeString);
												    	testBtnText.setText(R.string.bookTestConfirm);
												    	testBtnText.setBackgroundResource(R.drawable.book_test_btn_confirm);
												    }
												    else{
												    	testBtnText.setText(R.string.bookTestMake);
														testBtnText.setBackgroundResource(R.drawable.book_test_btn_make);
												    }
												}
											});
											v.startAnimation(translate);
											
											// Stops at the first slot that contains the drop
											// point.
											break;
										}
									}
								}
								// Dropped outside all slots: the word forgets its slot and
								// animates home; a slot that still references it is ignored later
								// because of the inWhere check.
								if(!isUpInRightImg){
									final Map<String,Object> map = (Map<String, Object>) v.getTag();
									if(map.get("viewType").equals("2")){
										if(!map.get("inWhere").equals("-1")){
											map.put("inWhere", "-1");
											v.setTag(map);
										}
										
										TranslateAnimation translate = new TranslateAnimation(0, (int)map.get("left") - v.getLeft(), 0, (int)map.get("top") - v.getTop());
										translate.setFillAfter(true);
										translate.setDuration(500);
										translate.setAnimationListener(new AnimationListener() {
											@Override
											public void onAnimationStart(Animation animation) {
												// The label goes back to make when the animation
												// starts, since the answer is now incomplete.
												testBtnText.setText(R.string.bookTestMake);
										    	testBtnText.setBackgroundResource(R.drawable.book_test_btn_make);
											}
											@Override
											public void onAnimationRepeat(Animation animation) {
											}
											@Override
											public void onAnimationEnd(Animation animation) {
												v.clearAnimation();
											    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
											    params.setMargins((int)(map.get("leftMargin")), (int) (map.get("topMargin")), 0, 0);
											    v.setLayoutParams(params);
											}
										});
										v.startAnimation(translate);
									}
								}
								break;
							}
							// Reports a click for every handled event, and the listener always
							// returns true so the tile gets all events of the gesture.
							v.performClick();
						}
						
						return true;
					}
				});
			}
		}
		else{
			answerSortLayout.setVisibility(View.GONE);
			answerSelectLayout.setVisibility(View.VISIBLE);
			
			answerSelectBtnLayout1.removeAllViews();
			answerSelectBtnLayout2.removeAllViews();
			
			// The blank is cleared and widened to 1.4 tile widths so the picked option fits.
			answerSelectTitleText2.setText("");
			answerSelectTitleText2.setWidth((int) (width * 1.4));
			// "##" marks the blank; "I ## apples" puts "I " before it and " apples" after, while a
			// phrase without the marker leaves the blank at the end and hides the third title.
			String[] phraseArr = phrase.getPhrase().split("##");
			if(phraseArr.length == 1){
				answerSelectTitleText1.setVisibility(View.VISIBLE);
				answerSelectTitleText2.setVisibility(View.VISIBLE);
				answerSelectTitleText3.setVisibility(View.GONE);
				
				answerSelectTitleText1.setText(phraseArr[0]);
			}
			else{
				answerSelectTitleText1.setVisibility(View.VISIBLE);
				answerSelectTitleText2.setVisibility(View.VISIBLE);
				answerSelectTitleText3.setVisibility(View.VISIBLE);
				
				answerSelectTitleText1.setText(phraseArr[0]);
				answerSelectTitleText3.setText(phraseArr[1]);
			}
			
			for(int i = 0;i < 4;i ++){
				final TextView wordText = new TextView(context);
				wordText.setTextSize(16);
				
				switch (i) {
				case 0:
					wordText.setText(phrase.getAnswer1());
					break;
				case 1:
					wordText.setText(phrase.getAnswer2());
					break;
				case 2:
					wordText.setText(phrase.getAnswer3());
					break;
				case 3:
					wordText.setText(phrase.getAnswer4());
					break;
				}
				// getAnswer() is one-based, so a value of 3 marks the option at i == 2; that
				// TextView is stored on the blank's tag for grading.
				if(i == (phrase.getAnswer() - 1)){
					answerSelectTitleText2.setTag(wordText);
				}
				wordText.setTag(i);
				
				wordText.setGravity(Gravity.CENTER);
				wordText.setTextColor(ContextCompat.getColor(context, R.color.white));
				wordText.setBackgroundResource(R.drawable.book_test_phrase_item_bg_word);
				wordText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Picking plays the select sound, highlights this option, restores the
						// previously picked one, remembers the new pick, shows its text in the
						// blank and enables confirm.
						if(!testBtnText.getText().toString().equals(getString(R.string.bookTestContinue))){
							rawPlayer.playRawAudio(context, R.raw.select);

							wordText.setBackgroundResource(R.drawable.book_test_phrase_item_bg_word_selelect);
							
							if(answerSelectBtnLayout1.getTag() != null) ((TextView) answerSelectBtnLayout1.getTag()).setBackgroundResource(R.drawable.book_test_phrase_item_bg_word);
							answerSelectBtnLayout1.setTag(wordText);
							answerSelectTitleText2.setText(wordText.getText());
							
							testBtnText.setText(R.string.bookTestConfirm);
							testBtnText.setBackgroundResource(R.drawable.book_test_btn_confirm);
						}
					}
				});
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
				// Options form a 2 by 2 grid: 0 and 1 in the first row, 2 and 3 in the second, and
				// each right-hand option is pushed 1.2 tile widths away from its neighbour.
				if(i != 0 && i != 2) params.setMargins((int) (width * 1.2), 0, 0, 0);
				wordText.setLayoutParams(params);
				
				if(i==0 || i==1)
					answerSelectBtnLayout1.addView(wordText);
				else
					answerSelectBtnLayout2.addView(wordText);
			}
			
			// Only the mark's size is set here; its position is set when the choice is graded.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) testResultImg.getLayoutParams();
			params.width = (int) (width * 0.45);
			params.height = params.width;
			testResultImg.setLayoutParams(params);
		}
		
		// Both buttons are placed from the tile height; a height of 114 gives a bottom margin of
		// 285 for the play button and a top margin of 307 for the action button.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) testPlayImg.getLayoutParams();
		params.setMargins(0, 0, 0, (int) (height * 2.5));
		testPlayImg.setLayoutParams(params);
		
		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) testBtnText.getLayoutParams();
		params1.setMargins(0, (int) (height * 2.7), 0, 0);
		testBtnText.setLayoutParams(params1);
		
		// Every question starts ungraded with the mark hidden and the make label, and its audio
		// plays at once.
		testResultImg.setVisibility(View.INVISIBLE);
		testBtnText.setText(R.string.bookTestMake);
		testBtnText.setBackgroundResource(R.drawable.book_test_btn_make);
		
		startPlay();
	}
	
	
	/**
	 * Starts the speaking animation and plays the current item's audio from the book folder when
	 * the file exists, otherwise passes the audio value to playWebAudio; num must already point at
	 * a valid item.
	 */
	private void startPlay(){
		testPlayImg.setImageResource(R.drawable.book_test_play);
		AnimationDrawable anim = (AnimationDrawable) testPlayImg.getDrawable();
		anim.start();
		
		// The file field only keeps the path of the last check; nothing else reads it.
		file = new File(dirStr + bookUtil.getResourceName(testPhraseList.get(num).getAudio()));
		if(file.exists())
			player.playAudio(dirStr + bookUtil.getResourceName(testPhraseList.get(num).getAudio()));
		else
			player.playWebAudio(context, testPhraseList.get(num).getAudio());
	}
	
	private void pausePlay(){
		// testPlayImg stays null when onCreate finished early for lack of items, so nothing is
		// paused then.
		if(testPlayImg != null){
			player.pausePlay();
			testPlayImg.setImageResource(R.drawable.book_test_play_3);
			
			rawPlayer.pausePlay();
		}
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Leaving the screen stops both the item audio and any effect sound and shows the still
		// play image.
		pausePlay();
	}
	
	@Override
	protected void onDestroy() {
		// References are released here; the players are stopped before their fields are nulled,
		// and the content view is swapped for an empty layout before the view fields are cleared.
		context = null;
		
		dirStr = null;
		file = null;
		
		bookUtil = null;
		displayUtil = null;
		windonArr = null;
		book = null;
		preferences = null;
		testPhraseList = null;
		
		player.stopPlay();
		player = null;
		rawPlayer.stopPlay();
		rawPlayer = null;
		
		setContentView(R.layout.view_null);
		exitText = null;
		numText = null;
		testPlayImg = null;
		testResultImg = null;
		testBtnText = null;
		answerSortLayout = null;
		answerSelectLayout = null;
		answerSelectTitleText1 = null;
		answerSelectTitleText2 = null;
		answerSelectTitleText3 = null;
		answerSelectBtnLayout1 = null;
		answerSelectBtnLayout2 = null;
		resultLayout = null;
		resultAniImg = null;
		resultRestartImg = null;
		resultCloseImg = null;
		resultRightText = null;
		resultWrongText = null;

		super.onDestroy();
	}
	
}
