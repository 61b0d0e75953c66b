/*
 * Runs a drag-and-drop spelling quiz for one book, whose data and spelling items arrive as JSON
 * strings in the launching intent. Items without audio are dropped, the rest are shuffled and up
 * to ten are asked. For each item, setTest splits the word into single-character tiles, shuffles
 * them under a row of empty slots and plays the word's audio, from a local file when one exists
 * and from the web otherwise. Tiles and slots share state through HashMap view tags: a slot
 * remembers the tile dropped on it, and a tile remembers its home position and the slot index it
 * occupies. The bottom button's text acts as the question state, moving from make to confirm, then
 * continue, then the result panel.
 */
package com.talneza.molishuwu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookContentTestSpell;
import com.talneza.molishuwu.util.BookUtil;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.util.MusicPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BookTestSpellActivity  extends  BaseActivity implements OnClickListener{
	private Context context;
	private LayoutInflater inflater;
	private String dirStr;
	private File file;
	private BookUtil bookUtil;
	private DisplayUtil displayUtil = new DisplayUtil();
	/**
	 * Window size from DisplayUtil; setTest uses index 0 for widths and horizontal centring and
	 * index 1 for the vertical midpoint.
	 */
	private int[] windonArr;
	private TextView exitText,numText,testBtnText;
	private ImageView testPlayImg,testResultImg;
	private RelativeLayout answerSortLayout;
	
	/**
	 * num starts at -1 so the first setTest moves it to 0; rightNum counts correct answers in the
	 * current round; totalNum is the round length, capped at 10.
	 */
	private int num = -1 , rightNum = 0 ,totalNum;
	private RelativeLayout resultLayout;
	private ImageView resultAniImg;
	private ImageView resultRestartImg;
	private ImageView resultCloseImg;
	private TextView resultRightText;
	private TextView resultWrongText;
	
	private Book book = new Book();
	private List<BookContentTestSpell> testSpellList = new ArrayList<BookContentTestSpell>();
	
	/**
	 * Two separate players: player plays the word audio and rawPlayer plays bundled feedback
	 * sounds, so pausePlay and onDestroy handle each one separately.
	 */
	private MusicPlayer player = new MusicPlayer();
	private MusicPlayer rawPlayer = new MusicPlayer();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_book_test_spell);
		context = this;
		inflater = LayoutInflater.from(context);
		bookUtil = new BookUtil(context);
		windonArr = displayUtil.GetDisplayWindow(BookTestSpellActivity.this);
		// Both models are parsed from the intent extras "book" and "testSpellArr".
		book = new JsonToModel().analyze(getIntent().getStringExtra("book"), Book.class);
		this.testSpellList = new JsonToModelList().analyze(getIntent().getStringExtra("testSpellArr"), BookContentTestSpell.class);
		
		// Every question starts by playing the word's audio, so items with null or empty audio are
		// removed; removing through the iterator avoids a ConcurrentModificationException.
		Iterator<BookContentTestSpell> iterator = testSpellList.iterator();
		while (iterator.hasNext()) {
			BookContentTestSpell model = iterator.next();
			if (model.getAudio() == null || model.getAudio().equals("")) {
				iterator.remove();
			}
		}
		
		// With nothing left, a toast is shown and the activity finishes; the else branch skips all
		// view setup, so no field used by setTest or startPlay is initialised.
		if (testSpellList.size() < 1) {
			Toast.makeText(context, R.string.bookTestWordNone, Toast.LENGTH_LONG).show();
			BookTestSpellActivity.this.finish();
		}else {
			// Example: 14 usable items give totalNum 10, so only the first ten of the shuffled
			// list are asked; 6 items give 6.
			totalNum = testSpellList.size()>=10 ?10:testSpellList.size();
			// Local folder for this book's files on external storage; startPlay appends each
			// item's resource name to it.
			dirStr = Environment.getExternalStorageDirectory()+getString(R.string.appDirectory)
					+bookUtil.getDir(book.getPack())+File.separator;
			
			exitText = (TextView)findViewById(R.id.exitText);
			numText = (TextView)findViewById(R.id.numText);
			testPlayImg = (ImageView)findViewById(R.id.testPlayImg);
			testResultImg = (ImageView)findViewById(R.id.testResultImg);
			testBtnText = (TextView)findViewById(R.id.testBtnText);
			answerSortLayout = (RelativeLayout)findViewById(R.id.answerSortLayout);
			
			resultLayout = (RelativeLayout)findViewById(R.id.resultLayout);
			resultAniImg = (ImageView)findViewById(R.id.resultAniImg);
			resultRestartImg = (ImageView)findViewById(R.id.resultRestartImg);
			resultCloseImg = (ImageView)findViewById(R.id.resultCloseImg);
			resultRightText = (TextView)findViewById(R.id.resultRightText);
			resultWrongText = (TextView)findViewById(R.id.resultWrongText);
			
			// The result panel's frame animation is started here once, so it is already running
			// whenever the panel is shown; the drawable must be an AnimationDrawable or the cast
			// throws.
			AnimationDrawable animationDrawable = (AnimationDrawable)resultAniImg.getDrawable();  
	    	animationDrawable.start();
			
			// When the word audio finishes, the play button returns to its static frame; the null
			// check covers a callback arriving after onDestroy has cleared the field.
			player.getMediaPlayer().setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (testPlayImg!=null) {
						testPlayImg.setImageResource(R.drawable.book_test_play_spell_3);
					}
				}
			});
			
			exitText.setOnClickListener(this);
			testPlayImg.setOnClickListener(this);
			testBtnText.setOnClickListener(this);	
			resultRestartImg.setOnClickListener(this);
			resultCloseImg.setOnClickListener(this);
			
			// Shuffling here gives a different question order on each launch.
			Collections.shuffle(testSpellList);;
			setTest();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.exitText:
			// The exit text opens a confirmation dialog: continue only dismisses it, and exit
			// dismisses it and finishes. The custom layout is applied to the window after show().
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
					BookTestSpellActivity.this.finish();
				}
			});
			
			break;
		case R.id.testPlayImg:
			startPlay();
			break;
		case R.id.testBtnText:
			// The button text is the state. In confirm state the answer is graded, in continue
			// state the quiz advances, and in make state a click does nothing.
			if ((testBtnText.getText().toString()).equals(getString(R.string.bookTestConfirm))) {
				// The tag holds the answer assembled by the drop handler in slot order. Example:
				// for the word "cat", tiles c, a, t in slots 0 to 2 give the tag "cat" and a
				// correct result.
				if (testBtnText.getTag() != null && (testBtnText.getTag().toString()).equals((testSpellList.get(num).getWord().trim()))) {
					// testNum counts correct answers per item; restart sorts by it so items
					// answered correctly less often come first.
					testSpellList.get(num).setTestNum(testSpellList.get(num).getTestNum()+1);
					rightNum ++ ;
					rawPlayer.playRawAudio(context, R.raw.book_test_yes);
					testResultImg.setVisibility(View.VISIBLE);
					testResultImg.setImageResource(R.drawable.book_test_phrase_right);
				}else {
					rawPlayer.playRawAudio(context, R.raw.no);
					testResultImg.setVisibility(View.VISIBLE);
					testResultImg.setImageResource(R.drawable.book_test_phrase_wrong);
				}
				testBtnText.setText(R.string.bookTestContinue);
				testBtnText.setBackgroundResource(R.drawable.book_test_btn_continue);
			}else if ((testBtnText.getText().toString()).equals(getString(R.string.bookTestContinue))) {
				// Example with totalNum 10: continue at num 8 calls setTest, which moves to num 9;
				// continue at num 9 shows the results instead.
				if (num < totalNum-1) {
					setTest();
				} else {
					rawPlayer.playRawAudio(context, R.raw.end);
					resultRightText.setText(String.format(getString(R.string.bookTestResultRight),rightNum));
					// Every asked item is either right or wrong, so wrong is totalNum minus
					// rightNum.
					resultWrongText.setText(String.format(getString(R.string.bookTestResultWrong),totalNum-rightNum));
					resultLayout.setVisibility(View.VISIBLE);
				}
			}
			break;
			
			
		case R.id.resultRestartImg:
			// Restart resets the counters, hides the panel and stops any feedback sound before
			// building the first question again.
			num = -1;
			rightNum = 0;
			resultLayout.setVisibility(View.GONE);
			rawPlayer.pausePlay();
			// The shuffle comes before Collections.sort, which is stable, so items with equal
			// testNum stay in random order among themselves.
			Collections.shuffle(testSpellList);
			Collections.sort(testSpellList, new Comparator<BookContentTestSpell>() {
				@Override
				public int compare(BookContentTestSpell lhs,
						BookContentTestSpell rhs) {
					return lhs.getTestNum().compareTo(rhs.getTestNum());
				}
			});
			setTest();
			break;
		case R.id.resultCloseImg:
			BookTestSpellActivity.this.finish();
			break;
		default:
			break;
		}

	}
	
	
	/**
	 * Moves to the next item and rebuilds the whole board; num+1 must be a valid index in
	 * testSpellList.
	 */
	private void setTest(){ 
		num ++;
		numText.setText((num+1)+"/"+totalNum);
		
		// Slots and tiles are 1/12 of the window width, with height 0.96 of that width; example: a
		// 1200 px width gives 100 x 96.
		int greenWidth = windonArr[0]/12;
		int greenHeight = (int)(greenWidth*0.96);
		
		BookContentTestSpell model = testSpellList.get(num);
		answerSortLayout.setVisibility(View.VISIBLE);
		String spellTitle = model.getWord().trim();
		final List<String> wordTitleArr = new ArrayList<String>();
		int i;
		// The trimmed word is split into one-char strings by UTF-16 unit, so an inner space
		// becomes its own tile.
		for(i=0;i<spellTitle.length();i++){
			wordTitleArr.add(spellTitle.substring(i, i+1));
		}
		Collections.shuffle(wordTitleArr);
		// Centres a row of width size*greenWidth; example: 1200 px and 5 letters give (1200-500)/2
		// = 350. The actual step is 1.1 widths, so slots start at 350, 460, 570, 680 and 790.
		int marginLeftInit = (windonArr[0]-(wordTitleArr.size()*greenWidth))/2;
		// Slots sit 1.4 heights above this midpoint and tiles sit 0.4 heights below it.
		int marginTopInit = windonArr[1]/2;
		
		//测试结果对错图标
		RelativeLayout.LayoutParams resultLayoutParams = (RelativeLayout.LayoutParams)testResultImg.getLayoutParams();
		// The right/wrong icon sits just right of the last slot; for the example, left = 350 + 70
		// + 4*110 = 860.
		resultLayoutParams.width = (int)(greenWidth*0.9);
		resultLayoutParams.height = resultLayoutParams.width;
		resultLayoutParams.setMargins((int)(marginLeftInit+(greenWidth *0.7)+(wordTitleArr.size()-1)*(greenWidth*1.1)),
				(int)(marginTopInit-resultLayoutParams.height*0.5-greenHeight*1.4), 0, 0);
		testResultImg.setLayoutParams(resultLayoutParams);
		
		// Old tiles and slots are cleared. Slots are added before tiles, so slot k is child k; the
		// drop handler stores that child index in inWhere and reads answers in this left-to-right
		// order.
		answerSortLayout.removeAllViews();
		for(i=0;i<wordTitleArr.size();i++){
			ImageView greenImg = new ImageView(context);
			greenImg.setAdjustViewBounds(true);
			greenImg.setImageResource(R.drawable.book_test_spell_item_bg_white);
			Map<String, Object> greenImgTag = new HashMap<String, Object>();
			// viewType "1" marks a slot; its "lastAnserView" entry is added when a tile lands on
			// it.
			greenImgTag.put("viewType", "1");
			greenImg.setTag(greenImgTag);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(greenWidth, greenHeight);
			layoutParams.setMargins((int)(marginLeftInit+(greenWidth *i*1.1)), (int)(marginTopInit-greenHeight*1.4), 0, 0);
			greenImg.setLayoutParams(layoutParams);
			answerSortLayout.addView(greenImg);  
		}
		
		for(i=0;i<wordTitleArr.size();i++){
			
			// Tiles start with no tag; their first ACTION_DOWN creates it.
			RelativeLayout answerItemLayout = (RelativeLayout) inflater.inflate(R.layout.activity_book_test_spell_answer, new RelativeLayout(context), false);
			
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(greenWidth, greenHeight);
			layoutParams.setMargins((int)(marginLeftInit+(greenWidth *i*1.1)), (int)(marginTopInit+(greenHeight *0.4)), 0, 0);
			answerItemLayout.setLayoutParams(layoutParams);
			
			answerSortLayout.addView(answerItemLayout);
			
			TextView wordText = (TextView)answerItemLayout.findViewById(R.id.textView);
			wordText.setText(wordTitleArr.get(i));
			
			// Touches are ignored while the button shows continue, which locks the board after
			// grading; the listener always returns true to consume the gesture.
			answerItemLayout.setOnTouchListener(new OnTouchListener() {
				// Per-tile drag state: the margins and raw screen point at the start of the
				// gesture.
				private int leftMargin = -1, topMargin = -1;
				private float downX, downY;
				@Override
				public boolean onTouch(final View v, MotionEvent event) {
					if (!(testBtnText.getText().toString()).equals(getString(R.string.bookTestContinue))) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN: {
							RelativeLayout.LayoutParams params = (LayoutParams) v.getLayoutParams();
							leftMargin = params.leftMargin;
							topMargin = params.topMargin;
							// The home position and margins are recorded only on the first touch,
							// while the tag is null, so later drags keep the tile's original home.
							if (v.getTag() == null) {
								Map<String, Object> tag = new HashMap<String, Object>();
								tag.put("viewType", "2");
								tag.put("left", v.getLeft());
								tag.put("top", v.getTop());
								tag.put("leftMargin", leftMargin);
								tag.put("topMargin", topMargin);
								tag.put("inWhere", "-1");
								v.setTag(tag);
							}
							downX = event.getRawX();
							downY = event.getRawY();
							break;
						}
						// The tile follows the finger by adding the raw movement since ACTION_DOWN
						// to the starting margins.
						case MotionEvent.ACTION_MOVE: {
							float moveX = event.getRawX();
							float moveY = event.getRawY();
							float alterX = moveX - downX;
							float alterY = moveY - downY;
							RelativeLayout.LayoutParams params = (LayoutParams) v.getLayoutParams();
							params.setMargins((int)(leftMargin + alterX), (int) (topMargin + alterY), 0, 0);
							v.setLayoutParams(params);
							break;
						}
						// On release, the raw screen point is compared with each slot's bounds in
						// its parent, and the first slot containing it takes the tile.
						case MotionEvent.ACTION_UP: {
							float upX = event.getRawX();
							float upY = event.getRawY();
							
							boolean isUpInRightImg = false;
							for (int j = 0; j < answerSortLayout.getChildCount(); j++) {
								final View greenImg = answerSortLayout.getChildAt(j);
								if(greenImg.getTag()!= null){
									final Map<String, Object> greenImgMap = (Map<String, Object>)greenImg.getTag();
									if(greenImgMap.get("viewType").equals("1")){
										if (greenImg.getLeft() < upX && upX < greenImg.getLeft() + greenWidth 
												&& greenImg.getTop() < upY && upY < greenImg.getTop() + greenHeight
												) {
											isUpInRightImg = true;
											//替换答案
											if(greenImgMap.get("lastAnserView") != null){
												View lastAnserView  = (View)greenImgMap.get("lastAnserView");
												greenImgMap.put("lastAnserView", null);
												greenImg.setTag(greenImgMap);
												final View lastView = lastAnserView;
												final Map<String, Object> lastViewTag = (Map<String, Object>)lastAnserView.getTag();
												// The earlier tile is moved only if it still records
												// this slot, which skips stale references to tiles
												// that were dragged elsewhere.
												if(lastViewTag.get("inWhere").equals(""+j)){
													lastViewTag.put("inWhere", "-1");
													lastAnserView.setTag(lastViewTag); 
													//设置选择区域透明色彩
													AlphaAnimation mAlphaAnim = new AlphaAnimation(0.0f, 1.0f);  
													mAlphaAnim.setFillAfter(true);
													mAlphaAnim.setDuration(500);
													lastAnserView.findViewById(R.id.bgImg).startAnimation(mAlphaAnim);
													
													// fillAfter only moves the drawing, so the end
													// listener clears the animation and restores the
													// home margins to actually place the view.
													TranslateAnimation mTranslateAnim = new TranslateAnimation(
															0, (Integer)lastViewTag.get("left")-lastAnserView.getLeft(), 
															0, (Integer)lastViewTag.get("top")-lastAnserView.getTop());
													mTranslateAnim.setFillAfter(true);
													mTranslateAnim.setDuration(500);
													mTranslateAnim.setAnimationListener(new AnimationListener() {
														public void onAnimationStart(Animation animation) {
														}
														@Override
														public void onAnimationRepeat(Animation animation) {
														}
														@Override
														public void onAnimationEnd(Animation animation) {
															lastView.clearAnimation();
															 RelativeLayout.LayoutParams layoutParamsFrom = (LayoutParams) lastView.getLayoutParams();
															 layoutParamsFrom.setMargins((Integer)lastViewTag.get("leftMargin"),(Integer)lastViewTag.get("topMargin"), 0, 0);
															 lastView.setLayoutParams(layoutParamsFrom);
														}
													});
													lastAnserView.startAnimation(mTranslateAnim);
												}
											}
											//动画 设置单词显示到选择区域
											Map<String, Object> selfViewTag = (Map<String, Object>)v.getTag();
											selfViewTag.put("inWhere", ""+j);
											v.setTag(selfViewTag);
											final View nowView = v;
											//设置选择区域透明色彩
											AlphaAnimation mAlphaAnim = new AlphaAnimation(1.0f, 0.0f);  
											mAlphaAnim.setFillAfter(true);
											mAlphaAnim.setDuration(500);
											v.findViewById(R.id.bgImg).startAnimation(mAlphaAnim);
											
											// Offsets from the tile's current layout position to
											// the slot, used by the slide animation.
											int translateX = greenImg.getLeft() - v.getLeft();
											int translateY = greenImg.getTop() - v.getTop();
											 
											TranslateAnimation mTranslateAnim = new TranslateAnimation(
													0, translateX, 0, translateY);
											mTranslateAnim.setFillAfter(true);
											mTranslateAnim.setDuration(500);
											mTranslateAnim.setAnimationListener(new AnimationListener() {
												public void onAnimationStart(Animation animation) {
												}
												@Override
												public void onAnimationRepeat(Animation animation) {
												}
												@Override
												public void onAnimationEnd(Animation animation) {
													
													// When the slide ends, the slot records the tile and
													// the tile's margins are snapped to the slot's
													// margins.
													greenImgMap.put("lastAnserView", v);
													greenImg.setTag(greenImgMap); 
													nowView.clearAnimation();
													RelativeLayout.LayoutParams greenImgParams = (LayoutParams) greenImg.getLayoutParams();
													RelativeLayout.LayoutParams layoutParamsFrom = (LayoutParams) v.getLayoutParams();
													layoutParamsFrom.setMargins(greenImgParams.leftMargin, greenImgParams.topMargin, 0, 0);
													v.setLayoutParams(layoutParamsFrom);
													
													//判断选择的词语
													rawPlayer.playRawAudio(context, R.raw.select);
													// Rebuilds the answer by walking the slots in child
													// order, taking a slot's tile only when that tile
													// still names this slot; example: t, a, c in slots 0
													// to 2 give "tac".
													String answeString = "";
													for (int j = 0; j < answerSortLayout.getChildCount(); j++) {
														View selectView = answerSortLayout.getChildAt(j);
														if(selectView.getTag()!= null){
															Map<String, Object> selectViewMap = (Map<String, Object>)selectView.getTag();
															if(selectViewMap.get("viewType").equals("1")){
																if(selectViewMap.get("lastAnserView") != null){
																	View lastAnserView  = (View)selectViewMap.get("lastAnserView");
																	Map<String, Object> lastTag = (Map<String, Object>)lastAnserView.getTag();
																	if(lastTag.get("inWhere").equals(""+j)){
																		answeString +=((TextView)lastAnserView.findViewById(R.id.textView)).getText().toString();
																	}
																}
															}
														}
													}
													answeString =answeString.trim();
													// Confirm is offered once the answer length matches
													// the trimmed word; example: two of three letters
													// placed gives length 2, so the button stays on
													// make.
													if(answeString.length() == testSpellList.get(num).getWord().trim().length()){
														testBtnText.setTag(answeString);
														testBtnText.setText(R.string.bookTestConfirm);
														testBtnText.setBackgroundResource(R.drawable.book_test_btn_confirm);
													}else {
														testBtnText.setText(R.string.bookTestMake);
														testBtnText.setBackgroundResource(R.drawable.book_test_btn_make);
													}
												}
											});
											v.startAnimation(mTranslateAnim);
											
											break;
										}
									}
								}
							}
							
							// A release outside every slot sends the tile home. If it was in a
							// slot, it is marked out so the answer scan ignores the slot's stale
							// reference, and its background fades back in.
							if(isUpInRightImg == false){
								final Map<String, Object> selfTag = (Map<String, Object>)v.getTag();
								if(selfTag.get("viewType").equals("2")){
									if(!selfTag.get("inWhere").equals("-1")){
										selfTag.put("inWhere", "-1");
										v.setTag(selfTag); 
										
										//设置选择区域透明色彩
										AlphaAnimation mAlphaAnim = new AlphaAnimation(0.0f, 1.0f);  
										mAlphaAnim.setFillAfter(true);
										mAlphaAnim.setDuration(500);
										v.findViewById(R.id.bgImg).startAnimation(mAlphaAnim);
									}
									
									TranslateAnimation mTranslateAnim = new TranslateAnimation(
											0, (Integer)selfTag.get("left")-v.getLeft(), 
											0, (Integer)selfTag.get("top")-v.getTop());
									mTranslateAnim.setFillAfter(true);
									mTranslateAnim.setDuration(500);
									mTranslateAnim.setAnimationListener(new AnimationListener() {
										public void onAnimationStart(Animation animation) {
											// The button drops back to make as soon as a tile
											// leaves, since the answer is no longer complete.
											testBtnText.setText(R.string.bookTestMake);
											testBtnText.setBackgroundResource(R.drawable.book_test_btn_make);
										}
										@Override
										public void onAnimationRepeat(Animation animation) {
										}
										@Override
										public void onAnimationEnd(Animation animation) {
											v.clearAnimation();
											 RelativeLayout.LayoutParams layoutParamsFrom = (LayoutParams) v.getLayoutParams();
											 layoutParamsFrom.setMargins((Integer)selfTag.get("leftMargin"),(Integer)selfTag.get("topMargin"), 0, 0);
											 v.setLayoutParams(layoutParamsFrom);
										}
									});
									v.startAnimation(mTranslateAnim);
								}
							}
							break;
						}
						}
						// The touch is passed on as a click for accessibility, since the listener
						// consumes every event.
						v.performClick();
					}
					return true;
				}
			});
		}
		// The play button and action button are positioned from the slot height so they scale with
		// the board.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)testPlayImg.getLayoutParams();
		layoutParams.setMargins(0, 0, 0, (int)(greenHeight*2.5));
		testPlayImg.setLayoutParams(layoutParams);
		
		RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)testBtnText.getLayoutParams();
		layoutParams2.setMargins(0, (int)(greenHeight*2.3), 0, 0);
		testBtnText.setLayoutParams(layoutParams2);
		
		testResultImg.setVisibility(View.INVISIBLE);
		testBtnText.setText(R.string.bookTestMake);
		testBtnText.setBackgroundResource(R.drawable.book_test_btn_make);
		
		// Each new question plays its word automatically.
		startPlay();
	}
	/**
	 * Swaps in the animated play drawable and starts it, then plays the local copy under dirStr
	 * when that file exists and otherwise passes the item's audio value to playWebAudio.
	 */
	private void startPlay(){
		testPlayImg.setImageResource(R.drawable.book_test_play_spell);   
    	AnimationDrawable animationDrawable = (AnimationDrawable)testPlayImg.getDrawable();  
    	animationDrawable.start();
    	file = new File(dirStr+bookUtil.getResourceName(testSpellList.get(num).getAudio()));    
        if(file.exists()){
        	player.playAudio(dirStr+bookUtil.getResourceName(testSpellList.get(num).getAudio()));
        }else {
        	player.playWebAudio(context,testSpellList.get(num).getAudio());
        }
	}
	/**
	 * Both players are paused; the null check makes a call after onDestroy do nothing.
	 */
	private void pausePlay(){
		if (testPlayImg!=null) {
			player.pausePlay();
			testPlayImg.setImageResource(R.drawable.book_test_play_spell_3);
			rawPlayer.pausePlay();
		}
	}

	/**
	 * Only delegates to super; the board is not rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		pausePlay();
	}

	/**
	 * Stops both players before dropping them, swaps in an empty layout to release the quiz views,
	 * and clears every reference; the null checks in pausePlay and the completion listener rely on
	 * this.
	 */
	@Override
	protected void onDestroy() {
		
		context = null;
		inflater = null;
		dirStr = null;
		file = null;
		bookUtil = null;
		displayUtil = null;
		windonArr = null;
		
		book = null;
		testSpellList = null;
		
		player.stopPlay();
		player = null;
		rawPlayer.stopPlay();
		rawPlayer = null;
		
		this.setContentView(R.layout.view_null);
		
		exitText = null;
		numText = null;
		testPlayImg = null;
		testResultImg = null;
		testBtnText = null;
		answerSortLayout = null;
		resultLayout = null;
		resultAniImg = null;
		resultRestartImg = null;
		resultCloseImg = null;
		resultRightText = null;
		resultWrongText = null;
		
		super.onDestroy();
	}
	 

}
