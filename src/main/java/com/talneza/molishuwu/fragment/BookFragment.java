/*
 * Shows one page of a book at a time, taken from dataList at index currentItem, and lays the page
 * out by book type and screen orientation. A grid of invisible block views built by resetBlock
 * sits over the page image and receives every touch. Each touch is matched against the page
 * content to play word audio, float animated text, run frame-by-frame gif animations or seek the
 * host activity's audio to a hotspot's start time. When hotingStatus is 1 the user picks a grid
 * cell, types a word and records or fetches audio, and the result is saved as a user hotspot; when
 * it is 2, saved hotspots are replayed. Network work runs on plain threads and reports back
 * through three Handlers on the constructing thread's looper. The context is cast to BookActivity
 * throughout, and most actions first compare currentItem against the book's preview page.
 */
package com.talneza.molishuwu.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.talneza.molishuwu.R;
import com.talneza.molishuwu.activity.BookActivity;
import com.talneza.molishuwu.activity.BookPracticeActivity;
import com.talneza.molishuwu.activity.StrokeActivity;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookContent;
import com.talneza.molishuwu.model.BookContentGif;
import com.talneza.molishuwu.model.BookContentGifHotspot;
import com.talneza.molishuwu.model.BookContentHot;
import com.talneza.molishuwu.model.BookContentHotspot;
import com.talneza.molishuwu.model.BookContentHotspotPosition;
import com.talneza.molishuwu.model.BookContentMore;
import com.talneza.molishuwu.model.BookContentMoreSeparate;
import com.talneza.molishuwu.model.BookContentPractise;
import com.talneza.molishuwu.model.BookContentSeparate;
import com.talneza.molishuwu.model.BookContentTools;
import com.talneza.molishuwu.model.UserInfo;
import com.talneza.molishuwu.server.MainFileService;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.AudioRecorder2Mp3Util;
import com.talneza.molishuwu.util.BookImageLoader;
import com.talneza.molishuwu.util.BookUtil;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.util.MusicPlayer;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.molishuwu.weidgets.ShowTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class BookFragment extends RelativeLayout implements View.OnClickListener{

	/**
	 * Used both as an Activity, for view lookups and window size, and as a BookActivity, for
	 * playback, paging and paywall callbacks, so it must be a BookActivity.
	 */
	private Context context;
	/**
	 * Pages of the book. currentItem indexes this list, and setDataList replaces it. When it is
	 * empty, displayImage draws nothing.
	 */
	private List<BookContent> dataList = new ArrayList<BookContent>();
	/**
	 * Polls until no recorder is still converting, then plays the current recording.
	 */
	private PlayHandler playHandler;
	/**
	 * Receives the result state of a hotspot upload and resets the editing popup.
	 */
	private HotHandler hotHandler;
	/**
	 * Carries UI work back from background threads: adding and removing floating text, releasing
	 * words for repeat, toasts, the hotspot icon and the dot-grid marker.
	 */
	private MyHandler handler;
	private InputMethodManager mInputMethodManager;
	private MusicPlayer player;
	/**
	 * Practice settings of the current page, refreshed in notifyData. Its separate value is the
	 * block id where resetBlock places the practice button; zero means no button.
	 */
	private BookContentPractise mapPractise = new BookContentPractise();
	/**
	 * Star markers added to hotImgageLayout. resetBlock removes every one of them before it
	 * rebuilds the grid.
	 */
	private List<ImageView> hotImgList = new ArrayList<ImageView>();
	/**
	 * Read once from the "Settings" preferences and gates the coin animation in showAddCoin.
	 */
	private boolean isShowCoin;
	
	private TextView leftText;
	private TextView rightText;
	private RelativeLayout mainLayout;
	private View hotHalfView;
	private LinearLayout hotLayout;
	private TextView hotListenText;
	private EditText hotEdit;
	private ImageView hotImg;
	private ImageView hotRecordImg;
	private ImageView hotPlayImg;
	private Button okBtn;
	private ImageView dismissImg;
	private LinearLayout toolsLayout;
	private ImageView toolsImg;
	private TextView toolsText;
	
	private TextView pageText;
	private BookUtil bookUtil;
	private ApplicationAttrs attrs;
	private LayoutInflater inflater;
	private LoadingDialog dialog;
	
	private View view;
	private RelativeLayout normalLayout;
	private HorizontalScrollView horScrollView;
	private ScrollView scrollView;
	private View itemView;
	private LinearLayout verLayout;
	private RelativeLayout hotImgageLayout;
	private ImageView bgImg;
	private ImageView gifImg;
	private BookImageLoader imageLoaderBook;
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;
	
	/**
	 * The single pending marker for the hotspot being created. It is replaced on each new cell tap
	 * and nulled by HotHandler once the save finishes.
	 */
	private ImageView hotSpotImg;
	private TextView lastPracticeText;
	/**
	 * User hotspots shown or edited on this page. Every save or delete posts its whole separate
	 * list, not just the changed entry.
	 */
	private BookContentHot bookContentHot = new BookContentHot();
	private Book book = new Book();

	private DisplayUtil util = new DisplayUtil();
	private Random random = new Random();
	/**
	 * Words currently floating, joined with trailing commas. show() skips any word it finds here.
	 * MyHandler message 1 removes the word 1600 ms later, so for example "cat,dog," becomes "dog,"
	 * when "cat" is released.
	 */
	private String lastID = "";
	
	private String dirStr;
	private int currentItem;
	private int type;
	/**
	 * Window width and height from GetDisplayWindow. Used to clamp floating text and the hotspot
	 * popup, and refreshed in InitView.
	 */
	private int[] display = new int[2];	//显示窗口长度
	/**
	 * num is the per-side block count of the normal grid, set from the page's separate number.
	 * num1 and num2 are the hot-mode counts: resetBlock uses num1 as blocks per row and num2 as
	 * the number of rows.
	 */
	private int num = 10, num1, num2;
	/**
	 * True when horizontal swipes turn pages. When false, the left and right page-number labels
	 * are shown instead.
	 */
	private boolean isSlidePage = true;
	private boolean isPortrait;
	private ImageView elfImg;
	
	/**
	 * Block ids covered by the hotspot being created. okBtn saves this list as the new separate's
	 * arr.
	 */
	private List<Integer> positionList = new ArrayList<Integer>();
	/**
	 * Names recordings by timestamp down to milliseconds, so two recordings of the same page get
	 * different files.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.getDefault());
	private String recordPath;						//录音的目录地址
	private String filePath;		
	private AudioRecorder2Mp3Util recorderUtil;		//录音器
	private AudioRecorder2Mp3Util stoppingUtil;		//最后交给线程停止、转换的录音器: 转换完才能播放
	/**
	 * 0 plays page content on tap, 1 picks a cell for a new hotspot, 2 plays the saved hotspots in
	 * bookContentHot. performClickView branches on these three values.
	 */
	private int hotingStatus;
	/**
	 * Raw screen coordinates of the last handled touch event. They place floating text and the
	 * hotspot popup.
	 */
	private float x,y;								//最近一次触摸的位置
	
	/**
	 * Frame index of the running gif. The self-reposting runnable advances it and stops after the
	 * last frame.
	 */
	private int gifImgIndex;
	private Runnable runnable;
	
	/**
	 * Stores its collaborators, restores the last viewed page from bookUtil and wires the shared
	 * activity views to this fragment. It then inflates the page container and calls InitView.
	 * player is the shared playback player. durationPlayer is used only to measure the length of a
	 * finished track.
	 */
	public BookFragment(Context context, final MusicPlayer player,final MusicPlayer durationPlayer, Book book,TextView pageText,String dirStr,BookUtil bookUtil) {
		super(context);
		
		this.context = context;
		this.pageText = pageText;
		this.player = player;
		this.book = book;
		this.dirStr = dirStr;
		this.bookUtil = bookUtil;
		
		type = book.getType();
		// Resumes at the position bookUtil saved for this book id; notifyData writes it back on
		// every page change.
		currentItem = bookUtil.getLastPosition(book.getId());
		
		// Placeholder only. addElfImg replaces it with an image that actually sits in
		// hotImgageLayout, and MyHandler message 5 needs that image's layout params.
		elfImg = new ImageView(context);
		
		//读取币的设置
		SharedPreferences sp = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		isShowCoin = sp.getBoolean("isShowCoin", false);
		
		attrs = ApplicationAttrs.getInstance();
		inflater = LayoutInflater.from(context);
		dialog = new LoadingDialog(context,false,null);
		// All three handlers bind to the constructing thread's looper, so the fragment has to be
		// built on the UI thread for their view work to be allowed.
		playHandler = new PlayHandler(Looper.myLooper());
		hotHandler = new HotHandler(Looper.myLooper());
		handler = new MyHandler(Looper.myLooper());
		mInputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// When a track ends, this hides the dot-grid marker and clears the activity's hotspot
		// overlay. It then reports the listened seconds off the UI thread and resets the play
		// button through PausePlay.
		player.getMediaPlayer().setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				elfImg.setVisibility(View.INVISIBLE);
				((BookActivity)BookFragment.this.context).getHotspotLayout().removeAllViews();
				new Thread(new Runnable() {
					public void run() {
						try {
							String audio = player.getPath();
							Thread.sleep(1000);
							Map<String, Object> map = new HashMap<String, Object>();
							// The length is measured with durationPlayer on the path player just
							// finished, not with player itself.
							map.put("seconds", durationPlayer.getDuration(audio));
							new MainService().post(BookFragment.this.context,"/data/moli/addUserListenDuration",map);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
				PausePlay();
			}
		});
		
		// These views belong to the activity's own layout, not to this fragment's inflated view,
		// so several fragments would share them.
		leftText = (TextView)((Activity)context).findViewById(R.id.leftText);
		rightText = (TextView)((Activity)context).findViewById(R.id.rightText);
		mainLayout = (RelativeLayout)((Activity)context).findViewById(R.id.mainLayout);
		hotHalfView = ((Activity)context).findViewById(R.id.hotHalfView);
		hotLayout = (LinearLayout)((Activity)context).findViewById(R.id.hotLayout);
		hotListenText = (TextView)((Activity)context).findViewById(R.id.hotListenText);
		hotEdit = (EditText)((Activity)context).findViewById(R.id.hotEdit);
		hotImg = (ImageView)((Activity)context).findViewById(R.id.hotImg);
		hotRecordImg = (ImageView)((Activity)context).findViewById(R.id.hotRecordImg);
		hotPlayImg = (ImageView)((Activity)context).findViewById(R.id.hotPlayImg);
		okBtn = (Button)((Activity)context).findViewById(R.id.okBtn);
		dismissImg = (ImageView)((Activity)context).findViewById(R.id.dismissImg);
		toolsLayout = (LinearLayout)((Activity)context).findViewById(R.id.toolsLayout);
		toolsImg = (ImageView)((Activity)context).findViewById(R.id.toolsImg);
		toolsText = (TextView)((Activity)context).findViewById(R.id.toolsText);

		// Inflating with a throwaway parent, without attaching, gives the root proper layout
		// params before it is added at full size.
		view = inflater.inflate(R.layout.activity_book_fragment,new RelativeLayout(context),false);
		addView(view, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		
		//普通页面
		normalLayout = (RelativeLayout)view.findViewById(R.id.normalLayout);
		//横滑
		horScrollView = (HorizontalScrollView)view.findViewById(R.id.horScrollView);
		//竖滑
		scrollView = (ScrollView)view.findViewById(R.id.scrollView);
		
		// itemView holds the page image, the block grid and the overlay layer. InitView moves it
		// into whichever container suits the current layout.
		itemView = inflater.inflate(R.layout.activity_book_fragment_item,new RelativeLayout(context),false);
		verLayout = (LinearLayout)itemView.findViewById(R.id.verLayout);
		hotImgageLayout = (RelativeLayout)itemView.findViewById(R.id.hotImgageLayout);
		bgImg = (ImageView)itemView.findViewById(R.id.bgImg);
		gifImg = (ImageView)itemView.findViewById(R.id.gifImg);
		// Receives the display array held at this moment. InitView replaces the array and calls
		// setDisplay again.
		imageLoaderBook = new BookImageLoader(context, display,bgImg, type);
		
		imageOptions = new ImageOptions().createNoneOptions();
		imageLoader = ImageLoader.getInstance();
		if(!imageLoader.isInited()){
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}
		
		// The tags hold Boolean toggle states that onClick and performClickView cast directly, so
		// they must be set before any click can arrive.
		hotListenText.setTag(false);
		hotRecordImg.setTag(false);
		hotPlayImg.setTag(false);
		hotListenText.setOnClickListener(this);
		hotRecordImg.setOnClickListener(this);
		hotPlayImg.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		dismissImg.setOnClickListener(this);
		
		InitView();
	}
	
	/**
	 * Rebuilds the page container for the current orientation and book type. It then reloads the
	 * image and the page labels. Any hot editing in progress is dropped first.
	 */
	public void InitView(){
		resetHotOnly();
		
		display = util.GetDisplayWindow((Activity) context);
		imageLoaderBook.setDisplay(display);
		
		// All three containers are emptied first so itemView has no parent; adding a view that
		// already has a parent throws IllegalStateException.
		normalLayout.removeAllViews();
		horScrollView.removeAllViews();
		scrollView.removeAllViews();
		normalLayout.setVisibility(GONE);
		horScrollView.setVisibility(GONE);
		scrollView.setVisibility(GONE);
		leftText.setVisibility(GONE);
		rightText.setVisibility(GONE);
		
		isPortrait = util.isScreenOriatationPortrait(context);
		imageLoaderBook.setPortrait(isPortrait);
		
		if(isPortrait){
			switch (type) {
			// Portrait type 1 scrolls the page sideways inside horScrollView, so swipes scroll the
			// page instead of turning it, and the page labels do the navigating.
			case 1:
				isSlidePage = false;
				FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				itemView.setLayoutParams(params1);
				horScrollView.addView(itemView);
				horScrollView.setVisibility(VISIBLE);
				leftText.setVisibility(VISIBLE);
				rightText.setVisibility(VISIBLE);
				break;
			case 2:
				isSlidePage = true;
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				itemView.setLayoutParams(params2);
				normalLayout.addView(itemView);
				normalLayout.setVisibility( VISIBLE);
				break;
			// Type 3 does not touch isSlidePage, which keeps its previous value. normalLayout
			// itself also gets the touch listener, so touches outside the grid are handled too.
			case 3:
				RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params3.addRule(RelativeLayout.CENTER_IN_PARENT);
				itemView.setLayoutParams(params3);
				normalLayout.addView(itemView);
				normalLayout.setVisibility( VISIBLE);
				normalLayout.setTag(-1);
				normalLayout.setOnTouchListener(touchListener);
				break;
			}
		}else{
			switch (type) {
			// In landscape, types 1 and 2 swap roles: type 1 pages by swiping, and type 2 scrolls
			// vertically inside scrollView.
			case 1:
				isSlidePage = true;
				
				RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				itemView.setLayoutParams(params5);
				normalLayout.addView(itemView);
				normalLayout.setVisibility( VISIBLE);
				break;
			case 2:
				isSlidePage = false;
				FrameLayout.LayoutParams params6 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				itemView.setLayoutParams(params6);
				scrollView.addView(itemView);
				scrollView.setVisibility(VISIBLE);
				leftText.setVisibility(VISIBLE);
				rightText.setVisibility(VISIBLE);
				break;
			case 3:
				RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				params7.addRule(RelativeLayout.CENTER_IN_PARENT);
				itemView.setLayoutParams(params7);
				normalLayout.addView(itemView);
				normalLayout.setVisibility( VISIBLE);
				normalLayout.setTag(-1);
				normalLayout.setOnTouchListener(touchListener);
				break;
			}
		}
		displayImage();
		resetLeftAndRightText();
	}
	
	/**
	 * Refreshes everything that depends on currentItem after previous, next or goPage changes it.
	 * It resets hot mode, saves the position, updates the labels and the activity's adapter, and
	 * loads the page tools and hotspot flag in the background. It then redraws the image, which
	 * rebuilds the grid.
	 */
	public void notifyData(boolean isResetAuto){
		if(isResetAuto){
			((BookActivity)context).resetAuto();
			((BookActivity)context).pausePlay();
		}
		// The toast only informs; with currentItem at the last index, next() still refuses to move
		// further.
		if(currentItem == dataList.size() - 1){
			Toast.makeText(context, R.string.bookLast,Toast.LENGTH_SHORT).show();
		}
		hotingStatus = 0;
		bookUtil.setLastPosition(book.getId(), currentItem);
		resetLeftAndRightText();
		((BookActivity)context).resetAdapter(currentItem);
		((BookActivity)context).clearHotUserID();
		
		mapPractise = dataList.get(currentItem).getMapPractise();
		// Shown as one-based, so for example currentItem 4 of 10 pages reads "5/10".
		pageText.setText((currentItem+1)+"/"+dataList.size());
		hotImgageLayout.removeView(lastPracticeText);
		
		//重新初始化
		new Thread(new Runnable() {
			public void run() {
				try {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("contentID", dataList.get(currentItem).getId());
					String result = new MainService().post(context,"/data/moli/getUserContentTools",map);
					JSONObject jo = new JSONObject(result);
					BookContentTools tools = new JsonToModel().analyze(jo.getString("msg"),BookContentTools.class);
					dataList.get(currentItem).setTools(tools);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

		// Requests at most one user hotspot for the image; one is enough to decide which hot
		// button icon to show. Any failure counts as none.
		new Thread(new Runnable() {
			public void run() {
				try {
					//是否有热点
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("imageID", dataList.get(currentItem).getImageID());
					map.put("offset", 0);
					map.put("length", 1);
					String result = new MainService().post(context,"/data/moli/getHotspotUserByImage",map);
					JSONObject jo = new JSONObject(result);
					List<UserInfo> listUser = new JsonToModelList().analyze(jo.getString("msg"),UserInfo.class);
					if(listUser.size()>0){
						handler.sendEmptyMessage(3);
					}else{
						handler.sendEmptyMessage(4);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(4);
				}
			}
		}).start();
		
		displayImage();
	}

	/**
	 * 重置上下左右文字
	 */
	private void resetLeftAndRightText(){
		// Only non-swiping layouts show the labels, and they carry the neighbouring page numbers
		// one-based. For example, at currentItem 3 the left label reads "3" and the right reads
		// "5". Each label is hidden at its end of the book.
		if(!isSlidePage){
			leftText.setVisibility(VISIBLE);
			rightText.setVisibility(VISIBLE);
			if(currentItem == 0){
				leftText.setVisibility(GONE);
			}
			if(currentItem == dataList.size() - 1){
				rightText.setVisibility(GONE);
			}
			leftText.setText(currentItem+"");
			rightText.setText((currentItem+2)+"");
		}
	}
	
	/**
	 * 设置图片
	 */
	private void displayImage(){
		// The image path is dirStr plus the resource name bookUtil derives from the page's image
		// path.
		if(dataList.size() > 0){
			imageLoaderBook.displayImage(dirStr+bookUtil.getResourceName(dataList.get(currentItem).getImagePath()), new BookImageLoader.ImageLoadingBookListener() {
				public void onLoadingComplete() {
					// The 10 ms delay lets bgImg lay out at the new image size before resetBlock
					// reads its width and height. The normal grid is square, num by num.
					bgImg.postDelayed(new Runnable() {
						public void run() {
							num = dataList.get(currentItem).getSeparateNum();
							resetBlock(num, num);
						}
					}, 10);
				}
			});
		}
	}
	
	/**
	 * 根据图片长宽重新设置布局，分区，为添加Hot初始化
	 */
	private void resetBlock(final int num1,final int num2){
		// Clears the practice button and every star marker, then lays a grid of touchable block
		// views exactly over bgImg. The practice button is added again after the grid has had time
		// to lay out. num1 is the number of blocks per row and num2 the number of rows; both must
		// be positive, since they are divisors here.
		hotImgageLayout.removeView(lastPracticeText);
		for(ImageView i : hotImgList){
			hotImgageLayout.removeView(i);
		}
		hotImgList.clear();
		
		int width = bgImg.getWidth();
		int height = bgImg.getHeight();
		
		verLayout.removeAllViews();
		RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(width,height);
		layoutparams.addRule(CENTER_IN_PARENT);
		verLayout.setLayoutParams(layoutparams);
		hotImgageLayout.setLayoutParams(layoutparams);
		
		//热点区域划分部分
		width = width/num1;
		height = height/num2;
		RelativeLayout.LayoutParams viewparams = new RelativeLayout.LayoutParams(width,height);
		RelativeLayout.LayoutParams horlayoutparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,height);
		for(int i=0;i<num2;i++){
			LinearLayout horLayout = new LinearLayout(context);
			horLayout.setLayoutParams(horlayoutparams);
			for(int j=0;j<num1;j++){
				View blockView = new View(context);
				blockView.setLayoutParams(viewparams);
				// Ids run row by row from 0, so row 2, column 5 with 30 per row is id 65.
				// performClickView and the hotspot lists all rely on this numbering.
				blockView.setId(i*num1+j);
				blockView.setOnTouchListener(touchListener);
				horLayout.addView(blockView);
			}
			verLayout.addView(horLayout);
		}
		
		// Posted 50 ms later so the new blocks have positions; the button is anchored to the block
		// whose id is the practice separate value.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				//练习按钮
				if(mapPractise.getSeparate()!=0){
					lastPracticeText = new TextView(context);
					lastPracticeText.setText(R.string.bookPractice);
					lastPracticeText.setBackgroundResource(R.drawable.main_btn);
					lastPracticeText.setTextColor(ContextCompat.getColor(context, R.color.white));
					lastPracticeText.setPadding(25, 10, 25, 10);
					lastPracticeText.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// The practice screen only opens outside hot mode and when the page
							// has important items. Those items and the practice settings are
							// passed as JSON strings.
							if(hotingStatus == 0){
								//必须有练习
								if(dataList.get(currentItem).getListImportant().size()>0){
									Intent intent = new Intent(context,BookPracticeActivity.class);
									intent.putExtra("dirStr", dirStr);
									intent.putExtra("listImportant", JSON.toJSONString(dataList.get(currentItem).getListImportant()));
									intent.putExtra("mapPractise", JSON.toJSONString(mapPractise));
									context.startActivity(intent);
								}
							}
						}
					});
										
					// 测量TextView的长宽
					int[] nums = util.GetDisplayView(lastPracticeText);
					
					RelativeLayout.LayoutParams viewparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					View v = verLayout.findViewById(mapPractise.getSeparate());
					// Offset up and left by a quarter of the button's measured size from the
					// block's left edge and its row's top.
					viewparams.setMargins(v.getLeft()-nums[0]/4,((View)v.getParent()).getTop()-nums[1]/4 , 0, 0);
					lastPracticeText.setLayoutParams(viewparams);
					hotImgageLayout.addView(lastPracticeText);
				}
			}
		}, 50);
	}
	
	/**
	 * 上一页
	 */
	public boolean previous(boolean isResetAuto){
		// Blocked when the book is unbought, priced and the target index reaches the preview page.
		// For example, with preview page 3, moving from index 3 back to 2 is allowed. Returns true
		// only when the page actually changed.
		boolean isSuccess = false;
		if(book.getIsBuy() != 1 && book.getPrice() > 0 && currentItem - 1 >= book.getPreviewPage()){
			Toast.makeText(context, R.string.bookBuyHintPage,Toast.LENGTH_SHORT).show();
		}else{
			if(currentItem > 0){
				currentItem--;
				notifyData(isResetAuto);
				isSuccess = true;
			}
		}
		return isSuccess;
	}
	
	/**
	 * 下一页
	 */
	public boolean next(boolean isResetAuto){
		// The paywall check uses the target index. With preview page 3, moving from 2 to 3 is
		// refused with a toast and returns false.
		boolean isSuccess = false;
		if(book.getIsBuy() != 1 && book.getPrice() > 0 && currentItem + 1 >= book.getPreviewPage()){
			Toast.makeText(context, R.string.bookBuyHintPage,Toast.LENGTH_SHORT).show();
		}else{
			if(currentItem < dataList.size() - 1){
				currentItem++;
				notifyData(isResetAuto);
				isSuccess = true;
			}
		}
		return isSuccess;
	}
	
	/**
	 * 指定页跳转
	 */
	public boolean goPage(int index, boolean isResetAuto){
		// Applies the same paywall test to the requested index. Asking for the page already shown
		// counts as success without reloading it. Out-of-range indexes return false.
		boolean isSuccess = false;
		if(book.getIsBuy() != 1 && book.getPrice() > 0 && index >= book.getPreviewPage()){
			Toast.makeText(context, R.string.bookBuyHintPage,Toast.LENGTH_SHORT).show();
		}else{
			if(currentItem == index){
				isSuccess = true;
			}else{
				if(index >= 0 && index < dataList.size()){
					currentItem = index;
					notifyData(isResetAuto);
					isSuccess = true;
				}
			}
		}
		return isSuccess;
	}
	
	/**
	 * Shared by every grid block and, for type 3, by normalLayout. It turns a short tap into
	 * content playback and a horizontal drag into a page turn, and while more than one down event
	 * is counted, movement into audio seeking. Every event is consumed by returning true. Nothing
	 * is handled while a gif animation runs.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {
		private float x1,x2,y1,y2;
		// Counts down events and is shared by all views using this listener. It goes back to 0 on
		// release or cancel.
		private int pointerCount = 0;
		public boolean onTouch(View v, MotionEvent e) {
			//gif播放时，屏蔽点击事件（包括里面的单词播放、跳转操作）
			if(gifImg.getTag() == null || !(boolean)gifImg.getTag()){
				TOUCH:switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					pointerCount ++;
					x1 = e.getX();
					y1 = e.getY();
					// The tag keeps the last x position so movement can be compared event by
					// event.
					v.setTag(e.getX());
					break;
				case MotionEvent.ACTION_MOVE:
					if(pointerCount > 1){
						if(book.getIsBuy() != 1 && book.getPrice() > 0 && currentItem >= book.getPreviewPage()){
							((BookActivity)context).showNoBuy();
							return true;
						}else{
							float currentx = e.getX();
							// A move to the right asks the activity to seek with 1, a move to the
							// left with 2.
							if(currentx > (float)v.getTag()){
								((BookActivity)context).autoContinueSeek(1);
							}else if(currentx < (float)v.getTag()){
								((BookActivity)context).autoContinueSeek(2);
							}
							v.setTag(currentx);
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					if(pointerCount == 1){
						pointerCount = 0;
						((BookActivity)context).onFragmentClick();
						x2 = e.getX();
						y2 = e.getY();
						// Movement under 50 pixels on both axes counts as a tap; taps never turn
						// the page.
						if(Math.abs(y1 - y2) < 50 && Math.abs(x1 - x2) < 50){
							if(book.getIsBuy() != 1 && book.getPrice() > 0 && currentItem >= book.getPreviewPage()){
								((BookActivity)context).showNoBuy();
								return true;
							}
							performClickView(v);
							
							// Hotspot rectangles are stored as fractions of the image size and are
							// turned into pixels, minus the container's scroll offset. For
							// example, an image 1000 wide, left 0.2, width 0.1 and scrollX 100
							// spans raw x 100 to 200. The first match seeks and plays, and both
							// loops stop.
							List<BookContentHotspot> listHotspot = dataList.get(currentItem).getHotspotArr();
							if(listHotspot != null && book.getAudioSeparate() != null){
								ViewParent parent = getItemView().getParent();
								int scrollX = 0;
					            int scrollY = 0;
					            if (parent instanceof HorizontalScrollView) {
					                HorizontalScrollView scrollView = (HorizontalScrollView) parent;
					                scrollX = scrollView.getScrollX();
					            } else if (parent instanceof ScrollView) {
					                ScrollView scrollView = (ScrollView) parent;
					                scrollY = scrollView.getScrollY();
					            }
								float touchX = e.getRawX();
								float touchY = e.getRawY();
								for (int i = 0; i < listHotspot.size(); i++) {
									boolean isFinish = false;
									BookContentHotspot hotspot = listHotspot.get(i);
									for (BookContentHotspotPosition hotPoint : hotspot.getHotspotPositionArr()) {
										double left = bgImg.getWidth()*hotPoint.getLeft()-scrollX;
										double top = bgImg.getHeight()*hotPoint.getTop()-scrollY;
										double right = bgImg.getWidth()*hotPoint.getWidth();
										double bottom = bgImg.getHeight()*hotPoint.getHeight();
										if(left <= touchX && touchX <= (left + right)
												&& top <= touchY && touchY <= (top + bottom)){
											isFinish = true;
											((BookActivity)context).getPlayer().getMediaPlayer().seekTo(hotspot.getStartTime());
											((BookActivity)context).getAutoContinueHandler().sendEmptyMessage(hotspot.getStartTime());
											if(!((BookActivity)context).getPlayer().isPlaying()){
												((BookActivity)context).getPlayer().startPlay();
											}
											break;
										}
									}
									if(isFinish){
										break;
									}
								}
							}
							
							
							List<BookContentGif> listGif = dataList.get(currentItem).getGifArr();
							if(listGif != null){
								ViewParent parent = getItemView().getParent();
								int scrollX = 0;
					            int scrollY = 0;
					            if (parent instanceof HorizontalScrollView) {
					                HorizontalScrollView scrollView = (HorizontalScrollView) parent;
					                scrollX = scrollView.getScrollX();
					            } else if (parent instanceof ScrollView) {
					                ScrollView scrollView = (ScrollView) parent;
					                scrollY = scrollView.getScrollY();
					            }
								// Here the scroll offset is added to the touch point instead of
								// being taken off the shape; the gif outlines are fractions of the
								// image size as well.
								float touchX = e.getRawX()+scrollX;
								float touchY = e.getRawY()+scrollY;
								for (int i = 0; i < listGif.size(); i++) {
									List<BookContentGifHotspot> listLinePoint = listGif.get(i).getHotspotLineArr();
									boolean isIn = false;
									// Even-odd ray casting over the outline's edges, with k
									// trailing j by one and wrapping to the last point. isIn flips
									// for each edge that straddles touchY and meets the horizontal
									// line to the right of the touch. An odd number of crossings,
									// as with one crossing of a square, means inside.
									for (int j=0,k=listLinePoint.size()-1; j<listLinePoint.size();k=j++) {
										if((listLinePoint.get(j).getY()*bgImg.getHeight()>touchY)!=(listLinePoint.get(k).getY()*bgImg.getHeight()>touchY) &&
												(touchX < (listLinePoint.get(k).getX()*bgImg.getWidth() - listLinePoint.get(j).getX()*bgImg.getWidth()) * (touchY - listLinePoint.get(j).getY()*bgImg.getHeight())/(listLinePoint.get(k).getY()*bgImg.getHeight() - listLinePoint.get(j).getY()*bgImg.getHeight()) + listLinePoint.get(j).getX()*bgImg.getWidth())){
											isIn = !isIn;
										}
									}
									if(isIn){
										//显示gif
										try {
											// A gif already running leaves the switch at once; the
											// click call and position update below still run.
											if(gifImg.getTag() != null && (boolean)gifImg.getTag()){
												break TOUCH;
											}
											// Setting the tag first blocks all further touches
											// until the last frame has shown.
											gifImg.setTag(true);
											((BookActivity)context).pausePlay();
											final JSONArray arrGif = new JSONArray(listGif.get(i).getImgArr());
											if(arrGif.length() > 0){
												gifImgIndex = 0;
												gifImg.setImageResource(0);
												gifImg.setVisibility(View.VISIBLE);
												// Only the first frame is loaded from the upload
												// server address. Later frames come from local files
												// under dirStr.
												imageLoader.displayImage(context.getString(R.string.appIpUpload)+arrGif.getString(gifImgIndex), gifImg, imageOptions);
												final int interval = listGif.get(i).getInterval();
												// Reposts itself every interval milliseconds. With 3
												// frames and an interval of 200, frames show at 0,
												// 200 and 400 ms; at 600 ms the index reaches 3 and
												// the view hides and touches are unblocked.
												runnable = new Runnable() {
					                                public void run() {
					                                    gifImgIndex++;
					                                    if(gifImgIndex>arrGif.length()-1){
					                                    	((BookActivity)context).pausePlay();
					                                    	gifImg.setVisibility(View.GONE);
					                                    	gifImg.setTag(false);
					                                    }else{
					                                    	try {
					                                    		imageLoader.displayImage("file://"+dirStr+bookUtil.getResourceName(arrGif.getString(gifImgIndex)), gifImg, imageOptions);
						                                    	gifImg.postDelayed(runnable, interval);
															} catch (Exception e) {
																e.printStackTrace();
															}
					                                    }
					                                }
					                            };
					                            gifImg.postDelayed(runnable, interval);
											}else{
												gifImg.setTag(false);
											}
										} catch (Exception ex) {
											ex.printStackTrace();
										}
										
										//留字
										String word = listGif.get(i).getWord();
										if(word != null && !word.equals("")){
											RelativeLayout.LayoutParams viewparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
											
											final ShowTextView showText = new ShowTextView(context);
											mainLayout.addView(showText);
											showText.setLayoutParams(viewparams);
											showText.setText(" "+word+" ");
											showText.setRandomColor();
											AnimationSet aniset;
											if(random.nextInt(2) == 0){
												aniset = (AnimationSet) AnimationUtils.loadAnimation(context,R.drawable.animation_show_set);
											}else{
												aniset = (AnimationSet) AnimationUtils.loadAnimation(context,R.drawable.animation_show_set_re);
											}
											// Shrinks the text one size at a time from 90 until
											// its measured width fits the window. 100 extra pixels
											// are needed when it was clamped at a side. Below size
											// 20, the text is split at its middle word onto two
											// lines and shrinking restarts at 50. Left and top are
											// centred on the touch position saved from the
											// previous event and clamped to the window.
											int fontSize = 90;
											int[] nums = util.GetDisplayView(showText);
											boolean isLeftExt = false,isTopExt = false, isRightExt = false,isBottomExt = false,isSparate = false;
											int left;
											int top;
											int right;
											int bottom;
											while(true){
												left = (int) (x -nums[0]/2);
												right = (int) (x + nums[0]/2);
												top = (int) (y -nums[1]/2);
												bottom = (int) (y + nums[1]/2);
												
												if(left<0){
													isLeftExt = true;
													left = 0;
												}
												if(top<0){
													isTopExt = true;
													top = 0;
												}
												if(right>display[0]){
													isRightExt = true;
													left = display[0]-nums[0];
												}
												if(bottom>display[1]){
													isBottomExt = true;
													top = display[1]-nums[1];
												}
												if(fontSize<20 && !isSparate){
													isSparate = true;
													String[] array = word.split(" ");
													String newWord = " ";
													for(int j=0;j<array.length;j++){
														newWord += array[j];
														if(j==array.length/2){
															newWord += "\n";
														}else{
															newWord += " ";
														}	
													}
													fontSize = 50;
													// Drops the trailing character, so "a b c d" becomes
													// " a b c\nd".
													newWord = newWord.substring(0,newWord.length()-1);
													showText.setText(newWord);
												}
												showText.setTextSize(fontSize);
												fontSize--;
												nums = util.GetDisplayView(showText);
												
												//文字的宽度能否放在屏幕上
												int width = 0;
												if(isLeftExt || isRightExt){
													width = 100;
												}
												if(nums[0]+width <= display[0]){
													break;
												}
											}
											
											// Each clamped side adds a one-second slide in from
											// that edge, for example from 200 pixels left of the
											// position when it was clamped on the left.
											if(isLeftExt){
												TranslateAnimation animation = new TranslateAnimation(-200,100,0,0);
												animation.setDuration(1000);
												aniset.addAnimation(animation);
											}
											if(isTopExt){
												TranslateAnimation animation = new TranslateAnimation(0,0,-100,50);
												animation.setDuration(1000);
												aniset.addAnimation(animation);
											}
											if(isRightExt){
												TranslateAnimation animation = new TranslateAnimation(200,-100,0,0);
												animation.setDuration(1000);
												aniset.addAnimation(animation);
											}
											if(isBottomExt){
												TranslateAnimation animation = new TranslateAnimation(0,0,100,-50);
												animation.setDuration(1000);
												aniset.addAnimation(animation);
											}
											// This floating text is removed after 2400 ms and,
											// unlike show(), neither blocks repeats nor counts a
											// coin.
											showText.postDelayed(new Runnable() {
												public void run() {
													mainLayout.removeView(showText);
												}
											}, 2400);
											
											viewparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,nums[1]+20);
											viewparams.setMargins(left, top , 0, 0);
											showText.setLayoutParams(viewparams);
											showText.startAnimation(aniset);
										}
										
										//播放音频
										if(listGif.get(i).getAudio() != null && !listGif.get(i).getAudio().equals("")){
											player.playAudio(dirStr+bookUtil.getResourceName(listGif.get(i).getAudio()));
										}else{
											((BookActivity)context).autoContinueSeekToTimeGif(listGif.get(i).getStartTime(),listGif.get(i).getEndTime());
										}
										break;
									}
								}
							}
							break;
						}
						//有提示或不可滑动时不翻页
						if(hotingStatus == 1 || Math.abs(y1-y2)>200 || Math.abs(y2-y1)>200 || !isSlidePage){
							break;
						}
						if((x2 - x1) > 100){
							previous(true);
							return true; //停止 使用 view 的滑动
						}
						if((x1 - x2) > 100){
							next(true);
							return true; //停止 使用 view 的滑动
						}
					}else{
						pointerCount = 0;
					}
					if(book.getIsBuy() != 1 && book.getPrice() > 0 && currentItem >= book.getPreviewPage()){
						((BookActivity)context).showNoBuy();
						return true;
					}
					((BookActivity)context).autoContinueSeek(3);
					break;
				case MotionEvent.ACTION_CANCEL:
					pointerCount = 0;
					break;
				default:
					break;
				}
				
				//执行自带的点击方法
				v.performClick();
				// 获得当前的坐标
				BookFragment.this.x = e.getRawX();
				BookFragment.this.y = e.getRawY();
			}
			return true;
		}
	};
	
	@SuppressLint("SdCardPath")
	public void onClick(View v) {
		((BookActivity)context).onFragmentClick();
		switch (v.getId()) {
		case R.id.dismissImg:						//清空
			hotImgageLayout.removeView(hotSpotImg);
			// resetHot also leaves hot mode and rebuilds the normal grid, dropping every marker.
			resetHot();
			break;
		case R.id.hotListenText:					//听预览
			if(book.getIsBuy() != 1 && book.getPrice() > 0 && currentItem >= book.getPreviewPage()){
				((BookActivity)context).showNoBuy();
				return;
			}
			
			// Asks the server for audio of the typed word. On success it plays the audio and keeps
			// the remote path with a trailing "##", which okBtn later strips instead of uploading
			// a file.
			final String word=hotEdit.getText().toString();
			if(word.equals("")){
				Toast.makeText(context, R.string.bookHotNoneWord,Toast.LENGTH_SHORT).show();
			}else{
				new Thread(new Runnable() {
					public void run() {
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("word", word);
							map.put("languageID", "");
							String result=new MainService().post(context,"/data/moli/getAudioByWord",map);
							JSONObject jo = new JSONObject(result);
							int state = jo.getInt("state");
							if(state == 0){
								JSONObject jo2 = new JSONObject(jo.getString("msg"));
								String path = jo2.getString("audio");
								filePath = path+"##";
								player.playWebAudio(context, path);
							}else{
								handler.sendEmptyMessage(2);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
			break;
		case R.id.hotRecordImg:						//录音
			PausePlay();
			// The Boolean tag tells whether recording is running, so one button both starts and
			// stops it.
			if((boolean) hotRecordImg.getTag()){
				StopRecord();
			}else{
				StartRecord();
			}
			break;
		case R.id.hotPlayImg:						//播放
			if(book.getIsBuy() != 1 && book.getPrice() > 0 && currentItem >= book.getPreviewPage()){
				((BookActivity)context).showNoBuy();
				return;
			}
			
			// Recording stops before playback. PlayHandler then waits for the conversion to finish
			// before it plays filePath.
			StopRecord();
			if((boolean) hotPlayImg.getTag()){
				PausePlay();
			}else{
				playHandler.sendEmptyMessageDelayed(0, 10);
			}
			break;
		case R.id.okBtn:							//确定
			final String word2=hotEdit.getText().toString();
			// A hotspot needs audio, recorded or fetched, or a typed word; either one alone is
			// enough.
			if(filePath == null && word2.equals("")){
				Toast.makeText(context, R.string.bookHotNone,Toast.LENGTH_SHORT).show();
			}else{
				dialog.show();
				new Thread(new Runnable() {
					public void run() {
						try {
							String audio = "";
							// A local recording is uploaded first and replaced by the server's
							// audio path. A "##" path is already remote.
							if(filePath != null){
								if(filePath.contains("##")){
									audio=filePath.replace("##", "");
								}else{
									String result1=new MainFileService().post(context,"/data/moli/uploadUserAudio",filePath,null);
									JSONObject jo1 = new JSONObject(result1);
									JSONObject jo2 = new JSONObject(jo1.getString("msg"));
									audio=jo2.getString("audioPath");
								}
							}
							
							final BookContentSeparate separate = new BookContentSeparate();
							separate.setAudio(audio);
							separate.setWord(word2);
							separate.setArr(positionList);
							
							// The new entry is appended and the whole separate list is sent. On
							// success the returned id is stored, so later saves update the same
							// record.
							bookContentHot.getSeparate().add(separate);
							
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", bookContentHot.getId());
							map.put("imageID", dataList.get(currentItem).getImageID());
							map.put("rowNum", num1);
							map.put("colNum", num2);
							map.put("separate", JSON.toJSONString(bookContentHot.getSeparate()));
							
							String result = new MainService().post(context,"/data/moli/addUserImageHotSpotNew",map);
							JSONObject jo = new JSONObject(result);
							int state = jo.getInt("state");
							if(state == 0){
								bookContentHot.setId(jo.getString("msg"));
								
								// Posted before the state message below, so the listeners reach
								// hotSpotImg before HotHandler nulls the field.
								hotHandler.post(new Runnable() {public void run() {//在主线程设置监听
								hotSpotImg.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										show(separate, true);
									}
								});
								
								// A long press asks for confirmation, then removes the marker and
								// entry and re-posts the shortened list. Returning false leaves
								// the long press unconsumed.
								hotSpotImg.setOnLongClickListener(new OnLongClickListener() {
									public boolean onLongClick(View v) {
										if(separate != null){
											final View imageView = v;
											
											final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
											alertDialog.setCanceledOnTouchOutside(true);
											alertDialog.show();
											Window window = alertDialog.getWindow();
											window.setContentView(R.layout.alert_dialog);
											TextView titleText = (TextView)window.findViewById(R.id.titleText);
											titleText.setText(R.string.bookHotDelete);
											final Button okBtn = (Button)window.findViewById(R.id.okBtn);
											final Button noBtn = (Button)window.findViewById(R.id.noBtn);
											okBtn.setOnClickListener(new OnClickListener() {
												public void onClick(View v) {
													alertDialog.dismiss();
													hotImgageLayout.removeView(imageView);
													new Thread(new Runnable() {
														public void run() {
															try {
																hotImgList.remove(imageView);
																bookContentHot.getSeparate().remove(separate);
																
																Map<String, Object> map = new HashMap<String, Object>();
																map.put("id", bookContentHot.getId());
																map.put("imageID", dataList.get(currentItem).getImageID());
																map.put("rowNum", num1);
																map.put("colNum", num2);
																map.put("separate", JSON.toJSONString(bookContentHot.getSeparate()));
																
																new MainService().post(context,"/data/moli/addUserImageHotSpotNew",map);
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													}).start();
												}
											});
											noBtn.setOnClickListener(new OnClickListener() {
												public void onClick(View v) {
													alertDialog.dismiss();
												}
											});
										}
										return false;
									}
								});
								}});
							}
							hotHandler.sendEmptyMessage(state);
						} catch (Exception e) {
							e.printStackTrace();
							// Any exception is sent as a non-zero state, so HotHandler removes the
							// pending marker and shows the failure toast.
							hotHandler.sendEmptyMessage(9999);
						}
					}
				}).start();
				
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 点击，语音播放控制
	 */
	private void performClickView(final View v) {
		// Maps a tapped block id to page content according to hotingStatus. In normal mode it
		// plays content, in hot mode it picks cells and places the popup, and in mode 2 it plays
		// saved hotspots. Ids below 0, such as views without an id, are ignored.
		if(book.getIsBuy() != 1 && book.getPrice() > 0 && currentItem >= book.getPreviewPage()){
			((BookActivity)context).showNoBuy();
		}else{
			if(hotingStatus == 0){
				//播放点中的词语
				new Thread(new Runnable() {
					public void run() {
						int position = Integer.valueOf(v.getId());
						if (position >= 0){
							//点阵
							for(BookContentMore more : dataList.get(currentItem).getListMore()){
								for(Integer i : more.getSeparateHot().getArr()){
									if(position == i){
										Message msg = new Message();
										msg.what = 5;
										msg.obj = more;
										handler.sendMessage(msg);
										return;
									}
								}
							}
							
							//普通
							for (BookContentSeparate separate : dataList.get(currentItem).getSeparate()) {
								for(Integer i : separate.getArr()){
									if(position == i){
										//显示文字要在主线程
										post(new Runnable() {
											public void run() {
												show(separate,false);
											}
										});
										return;
									}
								}
							}
						}
					}
				}).start();
			}else if (hotingStatus == 1){
				// Cell picking is ignored while recording or playback is running.
				if((boolean) hotRecordImg.getTag() || (boolean) hotPlayImg.getTag()){
					return;
				}
				
				final int position = Integer.valueOf(v.getId());
				if (position >= 0){
					//整个分块的List
					positionList = new ArrayList<Integer>();
					positionList.add(position);
					positionList.add(position-num1*2);
					positionList.add(position-num1);
					positionList.add(position-num1-1);
					positionList.add(position-num1+1);
					positionList.add(position-2);
					positionList.add(position-1);
					positionList.add(position+1);
					positionList.add(position+2);
					positionList.add(num1+position-1);
					positionList.add(num1+position+1);
					positionList.add(num1+position);
					positionList.add(num1*2+position);
					// Near the left or right edge, neighbours that would wrap onto another row are
					// removed. Column 0 loses its left cells, column 1 the one two to the left,
					// and the last two columns the matching right cells.
					int result = position % num1;
					if(result == 0){
						positionList.remove(Integer.valueOf(position-2));
						positionList.remove(Integer.valueOf(position-1));
						positionList.remove(Integer.valueOf(position-num1-1));
						positionList.remove(Integer.valueOf(num1+position-1));
					}else if(result == 1){
						positionList.remove(Integer.valueOf(position-2));
					}else if(result == num1 - 2){
						positionList.remove(Integer.valueOf(position+2));
					}else if(result == num1 - 1){
						positionList.remove(Integer.valueOf(position+2));
						positionList.remove(Integer.valueOf(position+1));
						positionList.remove(Integer.valueOf(position-num1+1));
						positionList.remove(Integer.valueOf(num1+position+1));
					}
					
					List<Integer> removeList = new ArrayList<Integer>();
					// Ids above the first row or below the last row fall outside 0 to num1*num2-1
					// and are removed.
					for(Integer i : positionList){
						if(i < 0 || i > num1*num2-1){
							removeList.add(i);
						}
					}
					positionList.removeAll(removeList);
					
					// Waits 50 ms so hotLayout has a measured size. The popup is centred on the
					// touch and placed 40 pixels above it, or 40 pixels below when it would leave
					// the top, then clamped to the window.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							//显示提示
							final int[] nums = new int[2];
							nums[0] = hotLayout.getWidth();
							nums[1] = hotLayout.getHeight();
							int left = (int) (x -nums[0]/2);
							int right = (int) (x + nums[0]/2);
							int top = (int) (y -nums[1]-40);
							int bottom = (int) (y -40);
							if(left<0){
								left = 0;
							}
							if(top<0){
								top = (int) (y+40);
							}
							if(right>display[0]){
								left = display[0]-nums[0];
							}
							if(bottom>display[1]){
								top = display[1]-nums[1];
							}
							RelativeLayout.LayoutParams viewparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
							viewparams.setMargins(left, top , 0, 0);
							hotLayout.setLayoutParams(viewparams);
							hotLayout.setVisibility(VISIBLE);
							hotHalfView.setVisibility(VISIBLE);
							mInputMethodManager.showSoftInput(hotEdit,InputMethodManager.SHOW_FORCED);
							
							//就一个提示
							if(hotSpotImg != null){
								hotImgageLayout.removeView(hotSpotImg);
							}
							final ImageView imageView = new ImageView(context);
							hotSpotImg = imageView;
							imageView.setImageResource(R.drawable.animation_book_hot_star_yellow);
							AnimationDrawable wordDrawable =(AnimationDrawable) imageView.getDrawable();
							wordDrawable.start();
							imageView.setPadding(5, 5, 5, 5);
							int[] nums2 = util.GetDisplayView(imageView);
							RelativeLayout.LayoutParams viewparams3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
							viewparams3.setMargins(v.getLeft()-nums2[0]/4,((View)v.getParent()).getTop()-nums2[1]/4, 0, 0);
							imageView.setLayoutParams(viewparams3);
							hotImgageLayout.addView(imageView);
							hotImgList.add(imageView);
						}
					}, 50);
				}
			}else if(hotingStatus == 2){
				new Thread(new Runnable() {
					public void run() {
						int position = Integer.valueOf(v.getId());
						if (position >= 0){
							// Saved user hotspots hold server audio paths, so show is called in
							// web mode.
							for (BookContentSeparate separate : bookContentHot.getSeparate()) {
								for(Integer i : separate.getArr()){
									if(position == i){
										//显示文字要在主线程
										post(new Runnable() {
											public void run() {
												show(separate, true);
											}
										});
										return;
									}
								}
							}
						}
					}
				}).start();
			}
		}
	}
	
	private class MyHandler extends Handler {

		public MyHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Dispatches on msg.what: 0 adds text and counts a coin, -1 removes text, 1 releases a
		 * word, 2 to 4 update the toast or hot icon, 5 plays a dot-grid entry.
		 */
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				TextView tv = (TextView) msg.obj;
				mainLayout.addView(tv);
				
				BookContentTools tools = dataList.get(currentItem).getTools();
				// A coin is counted only when the page's tools record loaded with an id. The
				// server log and the user's own tally are skipped for guests or when no user is
				// logged in.
				if(tools != null && tools.getId() != null){
					tools.setToolsCount(tools.getToolsCount()+1);
					showAddCoin();
					
					final BookContentTools finalTools = tools; 
					
					UserInfo userInfo = attrs.getUserInfo();
					if(userInfo == null || attrs.getLoginType() == -1 || attrs.getLoginType() == attrs.getLoginGuset()){

					}else{
						// Every tools entry of the user whose id equals the page tool's toolsID is
						// incremented.
						for(BookContentTools t : userInfo.getToolsCountList()){
							if(t != null && t.getId() != null && t.getId().equals(finalTools.getToolsID())){
								t.setToolsCount(t.getToolsCount()+1);
							}
						}
						
						new Thread(new Runnable() {
							public void run() {
								try {
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("contentID", dataList.get(currentItem).getId());
									map.put("toolsID", finalTools.getToolsID());
									new MainService().post(context,"/data/moli/addMoliToolsLog",map);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
				}
			}else if(msg.what == -1){
				TextView tv = (TextView)msg.obj;
				mainLayout.removeView(tv);
			}else if(msg.what == 1){
				lastID = lastID.replace(msg.obj+",", "");
			}else if(msg.what == 2){			//听预览，没有该单词分词
				Toast.makeText(context, R.string.bookHotListenNone,Toast.LENGTH_SHORT).show();
			}else if(msg.what == 3){			//页面存在人写上的热点字
				hotImg.setImageResource(R.drawable.button_book_hot_have);
			}else if(msg.what == 4){			//页面不存在人写上的热点字
				hotImg.setImageResource(R.drawable.button_book_hot);
			}else if(msg.what == 5){			//点阵
				// Dot-grid playback is skipped while the activity is auto-playing the whole book.
				if(((BookActivity)context).isAutoingAll()){
					return;
				}
				
				//播放声音
				BookContentMore more = (BookContentMore)msg.obj;
				BookContentMoreSeparate separate = more.getSeparateHot();
				String audio = more.getAudio();
				if(audio != null && !audio.equals("")){
					player.playAudio(dirStr+bookUtil.getResourceName(audio));
				}
				//点阵
				int num1 = separate.getSeparateNum();
				int num2 = separate.getSeparateColNum();
				List<Integer> list = separate.getArr();
				if(list != null && list.size()>0){
					// The marker is placed with its right edge on the left side of the entry's
					// first cell, centred on that row. For example, itemView 900 by 600 with 3
					// columns and 2 rows gives 300-pixel cells; cell 4 is column 1, row 1, so x is
					// 300 minus the marker width. This needs addElfImg to have placed the marker
					// in a RelativeLayout.
					double itemWidth = ((double)itemView.getWidth())/num2;
					double itemHeight = ((double)itemView.getHeight())/num1;
					int i = list.get(0);
					int col = i%num2;
					int row =i/num2;
					
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) elfImg.getLayoutParams();
					int x = (int) (col*itemWidth-elfImg.getWidth());
					int imgHeight = elfImg.getHeight();
					int y = (int) (row*itemHeight-((imgHeight/2)-itemHeight/2));
					params.setMargins(x, y, 0, 0);
					elfImg.setLayoutParams(params);
					elfImg.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Plays one entry's audio, unless the activity is auto-playing. An entry with stroke data
	 * opens StrokeActivity instead of floating its word. isWeb picks a remote path over a local
	 * file under dirStr.
	 */
	private void show(BookContentSeparate separate,Boolean isWeb) {
		if(book.getIsBuy() != 1 && book.getPrice() > 0 && currentItem >= book.getPreviewPage()){
			((BookActivity)context).showNoBuy();
			return;
		}
		
		String word = separate.getWord().trim();
		// The contains test matches substrings of the joined list, so a word is skipped while it
		// or a longer word containing it is still floating.
		if(word != null && !word.equals("") && lastID.contains(word)){
			return;
		}
		
		String audio = separate.getAudio();
		if(audio != null && !audio.equals("")){
			if(!((BookActivity) context).isAutoingAll()){
				if(isWeb){
					player.playWebAudio(context, audio);
				}else{
					player.playAudio(dirStr+bookUtil.getResourceName(audio));
				}
			}
		}
		String swf = separate.getSwf();
		if(swf != null && !swf.equals("")){
			Intent intent = new Intent(context,StrokeActivity.class);
			intent.putExtra("word", word);
			intent.putExtra("path", dirStr+bookUtil.getResourceName(swf));
			context.startActivity(intent);
		}else{
			// Appended before the emptiness check, so an empty word still adds a lone comma.
			lastID += word+",";
			if(word != null && !word.equals("")){
				RelativeLayout.LayoutParams viewparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				
				ShowTextView showText = new ShowTextView(context);
				showText.setLayoutParams(viewparams);
				showText.setText(" "+word+" ");
				showText.setRandomColor();
				AnimationSet aniset;
				if(random.nextInt(2) == 0){
					aniset = (AnimationSet) AnimationUtils.loadAnimation(context,R.drawable.animation_show_set);
				}else{
					aniset = (AnimationSet) AnimationUtils.loadAnimation(context,R.drawable.animation_show_set_re);
				}
				int fontSize = 90;
				int[] nums = util.GetDisplayView(showText);
				boolean isLeftExt = false,isTopExt = false, isRightExt = false,isBottomExt = false,isSparate = false;
				int left;
				int top;
				int right;
				int bottom;
				while(true){
					left = (int) (x -nums[0]/2);
					right = (int) (x + nums[0]/2);
					top = (int) (y -nums[1]/2);
					bottom = (int) (y + nums[1]/2);
					
					if(left<0){
						isLeftExt = true;
						left = 0;
					}
					if(top<0){
						isTopExt = true;
						top = 0;
					}
					if(right>display[0]){
						isRightExt = true;
						left = display[0]-nums[0];
					}
					if(bottom>display[1]){
						isBottomExt = true;
						top = display[1]-nums[1];
					}
					if(fontSize<20 && !isSparate){
						isSparate = true;
						String[] array = word.split(" ");
						String newWord = " ";
						for(int j=0;j<array.length;j++){
							newWord += array[j];
							if(j==array.length/2){
								newWord += "\n";
							}else{
								newWord += " ";
							}	
						}
						fontSize = 50;
						newWord = newWord.substring(0,newWord.length()-1);
						showText.setText(newWord);
					}
					showText.setTextSize(fontSize);
					fontSize--;
					nums = util.GetDisplayView(showText);
					
					//文字的宽度能否放在屏幕上
					int width = 0;
					if(isLeftExt || isRightExt){
						width = 100;
					}
					if(nums[0]+width <= display[0]){
						break;
					}
				}
				
				if(isLeftExt){
					TranslateAnimation animation = new TranslateAnimation(-200,100,0,0);
					animation.setDuration(1000);
					aniset.addAnimation(animation);
				}
				if(isTopExt){
					TranslateAnimation animation = new TranslateAnimation(0,0,-100,50);
					animation.setDuration(1000);
					aniset.addAnimation(animation);
				}
				if(isRightExt){
					TranslateAnimation animation = new TranslateAnimation(200,-100,0,0);
					animation.setDuration(1000);
					aniset.addAnimation(animation);
				}
				if(isBottomExt){
					TranslateAnimation animation = new TranslateAnimation(0,0,100,-50);
					animation.setDuration(1000);
					aniset.addAnimation(animation);
				}
				
				viewparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,nums[1]+20);
				viewparams.setMargins(left, top , 0, 0);
				showText.setLayoutParams(viewparams);
				showText.startAnimation(aniset);
				
				// Message 0 adds the text and counts a coin, message 1 allows the same word again
				// after 1600 ms, and message -1 removes the text after 3200 ms.
				Message msg1 = new Message();
				msg1.obj = showText;
				msg1.what = 0;
				handler.sendMessage(msg1);
				
				Message msg2 = new Message();
				msg2.obj = word;
				msg2.what = 1;
				handler.sendMessageDelayed(msg2, 1600);
				
				//去除view
				Message msg = new Message();
				msg.obj = showText;
				msg.what = -1;
				handler.sendMessageDelayed(msg, 3200);
			}
		}
	}
	
	@SuppressLint("HandlerLeak") 
	private class HotHandler extends Handler {

		public HotHandler(Looper looper) {
			super(looper);
		}

		/**
		 * State 0 means the save succeeded and the marker stays. Any other state is a server
		 * refusal or the 9999 used for exceptions, and removes the marker. After either, the
		 * dialog closes and the popup is reset 15 ms later, while hot mode continues.
		 */
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				
			}else{
				hotImgageLayout.removeView(hotSpotImg);
				Toast.makeText(context, R.string.toastFailed,Toast.LENGTH_SHORT).show();
			}
			dialog.dismiss();
			hotSpotImg = null;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					resetHotAgain();
				}
			}, 15);
		}
	}
	
	@SuppressLint("HandlerLeak") 
	private class PlayHandler extends Handler {

		public PlayHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Re-posts itself every 10 ms while a recorder is active or still converting. Playback
		 * therefore waits until the mp3 is complete; nothing plays when there is no file path.
		 */
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(recorderUtil == null && stoppingUtil == null){
				if(filePath != null){
					hotPlayImg.setTag(true);
					hotPlayImg.setImageResource(R.drawable.btn_pause);
					player.playAudio(filePath);
				}
			}else{
				playHandler.sendEmptyMessageDelayed(0, 10);
			}
		}
	}
	
	/**
	 * Ends hot editing entirely: it hides the keyboard and popup, drops the audio and text, and
	 * stops recording and playback.
	 */
	private void resetHotOnly(){
		mInputMethodManager.hideSoftInputFromWindow(hotEdit.getWindowToken(),0);
		hotingStatus=0;
		recordPath=null;
		filePath=null;
		hotEdit.setText("");
		hotLayout.setVisibility(INVISIBLE);
		hotHalfView.setVisibility(INVISIBLE);
		StopRecord();
		PausePlay();
	}
	
	/**
	 * Same as resetHotOnly, but keeps hotingStatus and the half-screen view, so the user can add
	 * another hotspot.
	 */
	private void resetHotAgain(){
		mInputMethodManager.hideSoftInputFromWindow(hotEdit.getWindowToken(),0);
		recordPath=null;
		filePath=null;
		hotEdit.setText("");
		hotLayout.setVisibility(INVISIBLE);
		StopRecord();
		PausePlay();
	}
	
	/**
	 * 重置Hot
	 */
	public void resetHot(){
		// Also rebuilds the square normal grid, which removes every marker.
		resetHotOnly();
		resetBlock(num, num);
	}
	
	@SuppressLint("SdCardPath")
	@SuppressWarnings("deprecation")
	private void StartRecord() {
			PausePlay();
			hotRecordImg.setTag(true);
			hotRecordImg.setImageResource(R.drawable.book_record_hit);
			recordPath=Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory)+"/record/"+ApplicationAttrs.getInstance().getUserInfo().getId()+"/"+dataList.get(currentItem).getId()+"/hot/";	//目录
			File f=new File(recordPath);
			if(!f.exists()){
				f.mkdirs();
			}
			// A recorder still active is reused instead of being replaced.
			if(recorderUtil == null){
				String fileName=dateFormat.format(new Date());
				filePath=recordPath+fileName+".mp3";
				recorderUtil = new AudioRecorder2Mp3Util(null,recordPath+fileName+".raw", filePath);
			}
			recorderUtil.startRecording();
	}

	/**
	 * Hands the active recorder to a background thread that stops it, converts it to mp3 and
	 * cleans up. stoppingUtil stays set until that finishes, so PlayHandler keeps waiting. It is
	 * cleared only if no newer stop has replaced it.
	 */
	private void StopRecord() {
		hotRecordImg.setTag(false);
		hotRecordImg.setImageResource(R.drawable.book_record);
		//录音器交给停止它的线程: 再点录音时另起一个, 再次停止时不会重复停止它
		final AudioRecorder2Mp3Util recorderUtil = this.recorderUtil;
		if(recorderUtil != null){
			stoppingUtil = recorderUtil;
		}
		this.recorderUtil = null;
		new Thread(new Runnable() {
			public void run() {
				try {
					if(recorderUtil != null){
						recorderUtil.stopRecordingAndConvertFile();
						recorderUtil.cleanFile(1);
						recorderUtil.close();
						handler.post(new Runnable() {public void run() {if(stoppingUtil == recorderUtil) stoppingUtil = null;}});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Always resets the dot-grid marker, hotspot overlay and play button, even when nothing was
	 * playing.
	 */
	private void PausePlay(){
		if(player.isPlaying()){
			player.pausePlay();
		}
		elfImg.setVisibility(View.INVISIBLE);
		((BookActivity)context).getHotspotLayout().removeAllViews();
		hotPlayImg.setTag(false);
		hotPlayImg.setImageResource(R.drawable.btn_play);
	}
	
	public void showAddCoin(){
		// Shows a "+1" coin animation whose icon is loaded from the upload server, and only when
		// the setting is on.
		if(isShowCoin){
			imageLoader.displayImage(context.getString(R.string.appIpUpload)+"/moli/tools/icon_coin.png", toolsImg, imageOptions);
			toolsText.setText("+1");
			AnimationSet aniset1 = (AnimationSet) AnimationUtils.loadAnimation(context,R.drawable.animation_show_tools);
			AnimationSet aniset2 = (AnimationSet) AnimationUtils.loadAnimation(context,R.drawable.animation_show_tools_text);
			toolsLayout.startAnimation(aniset1);
			toolsText.startAnimation(aniset2);
		}
	}
	
	public int getCurrentItem() {
		return currentItem;
	}
	
	public List<BookContent> getDataList() {
		return dataList;
	}
	
	/**
	 * Only assigns the list; the page is redrawn on the next notifyData or InitView.
	 */
	public void setDataList(List<BookContent> dataList) {
		this.dataList = dataList;
	}
	
	public void clearMemoryCache(){
		imageLoaderBook.clearMemoryCache();
	}
	
	public void setHotingStatus(int hotingStatus) {
		// Status 1 picks a default hot grid per book type: 50 per row by 30 rows for type 1, 30 by
		// 50 for type 2 and 30 by 30 for type 3. Any other status rebuilds the normal grid.
		this.hotingStatus = hotingStatus;
		if(hotingStatus == 1){
			switch (type) {
			case 1:
				num1 = 50;
				num2 = 30;
				break;
			case 2:
				num1 = 30;
				num2 = 50;
				break;
			case 3:
				num1 = 30;
				num2 = 30;
				break;
			}
			hotHalfView.setVisibility(VISIBLE);
			resetBlock(num1, num2);
		}else{
			resetBlock(num, num);
		}
	}

	public void setBookContentHot(BookContentHot bookContentHot) {
		this.bookContentHot = bookContentHot;
	}
	
	/**
	 * 设置Hot数据
	 */
	public void setBookContentHotAndReserBlock(final BookContentHot bookContentHot, int hotingStatus,final boolean isMyself) {
		// Loads saved hotspots and rebuilds the grid at their saved size. rowNum is read into num1
		// and colNum into num2, the same way okBtn sends them. Zero counts fall back to the
		// per-type defaults.
		this.bookContentHot = bookContentHot;
		this.hotingStatus = hotingStatus;
		
		this.num1 = bookContentHot.getRowNum();
		this.num2 = bookContentHot.getColNum();
		if(num1 == 0 || num2 == 0){
			switch (type) {
			case 1:
				num1 = 50;
				num2 = 30;
				break;
			case 2:
				num1 = 30;
				num2 = 50;
				break;
			case 3:
				num1 = 30;
				num2 = 30;
				break;
			}
		}
		
		resetBlock(num1, num2);
		
		// After 50 ms, once the grid has positions, each entry gets a star at its first block. The
		// marker is yellow for the user's own hotspots and purple for others'. Only own markers
		// react to taps and long presses.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				for(final BookContentSeparate separate : bookContentHot.getSeparate()){
					final View view = findViewById(separate.getArr().get(0));
					if(view != null){
						final ImageView imageView = new ImageView(context);
						if(isMyself){
							imageView.setImageResource(R.drawable.animation_book_hot_star_yellow);
						}else{
							imageView.setImageResource(R.drawable.animation_book_hot_star_purple);
						}
						AnimationDrawable wordDrawable =(AnimationDrawable) imageView.getDrawable();
						wordDrawable.start();
						imageView.setPadding(5, 5, 5, 5);
						
						if(isMyself){
							imageView.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									// The marker's block screen position stands in for a touch, so
									// the text appears at that block.
									int[] location = new int[2];
									view.getLocationOnScreen(location);
									x = location[0];
									y = location[1];
									performClickView(view);
								}
							});
							imageView.setOnLongClickListener(new OnLongClickListener() {
								public boolean onLongClick(View v) {
									if(separate != null){
										final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
										alertDialog.setCanceledOnTouchOutside(true);
										alertDialog.show();
										Window window = alertDialog.getWindow();
										window.setContentView(R.layout.alert_dialog);
										TextView titleText = (TextView)window.findViewById(R.id.titleText);
										titleText.setText(R.string.bookHotDelete);
										Button okBtn = (Button)window.findViewById(R.id.okBtn);
										Button noBtn = (Button)window.findViewById(R.id.noBtn);
										okBtn.setOnClickListener(new OnClickListener() {
											public void onClick(View v) {
												alertDialog.dismiss();
												hotImgageLayout.removeView(imageView);
												new Thread(new Runnable() {
													public void run() {
														try {
															hotImgList.remove(imageView);
															BookFragment.this.bookContentHot.getSeparate().remove(separate);
															
															Map<String, Object> map = new HashMap<String, Object>();
															map.put("id", bookContentHot.getId());
															map.put("imageID", dataList.get(currentItem).getImageID());
															map.put("rowNum", num1);
															map.put("colNum", num2);
															map.put("separate", JSON.toJSONString(BookFragment.this.bookContentHot.getSeparate()));
															
															new MainService().post(context,"/data/moli/addUserImageHotSpotNew",map);
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												}).start();
											}
										});
										noBtn.setOnClickListener(new OnClickListener() {
											public void onClick(View v) {
												alertDialog.dismiss();
											}
										});
									}
									return false;
								}
							});
						}
						int[] nums2 = util.GetDisplayView(imageView);
						RelativeLayout.LayoutParams viewparams2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
						viewparams2.setMargins(view.getLeft()-nums2[0]/4, ((View)view.getParent()).getTop()-nums2[1]/4, 0, 0);
						imageView.setLayoutParams(viewparams2);
						hotImgageLayout.addView(imageView);
						hotImgList.add(imageView);
					}
				}
			}
		}, 50);
	}

	/**
	 * Read by the activity; the value set last by notifyData, the reset methods or the setters.
	 */
	public int getHotingStatus() {
		return hotingStatus;
	}
	
	public View getItemView() {
		return itemView;
	}

	/**
	 * Replaces the placeholder and adds it to the overlay layer, which dot-grid playback relies
	 * on.
	 */
	public void addElfImg(ImageView elfImg) {
		this.elfImg = elfImg;
		hotImgageLayout.addView(elfImg);
	}

	public RelativeLayout getHotImgageLayout() {
		return hotImgageLayout;
	}

	public ImageView getBgImg() {
		return bgImg;
	}
}
