/*
 * Shows a book page image loaded from the server and covers it with an invisible grid of rowNum by
 * colNum cells, each given a numeric id. Half a second later it places an animated star over the
 * cell named by each hotspot's first array entry. Tapping a star plays its audio and floats its
 * word as an animated label near the cell, which MyHandler adds and later removes. Long-pressing a
 * star asks to delete the hotspot; on confirmation it is dropped locally and the remaining list is
 * posted to the server on a background thread. Stars find their cells by view id, so the grid must
 * be built before they are placed.
 */
package com.talneza.molishuwu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.BookContentSeparate;
import com.talneza.molishuwu.model.MainHotMyself;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.MusicPlayer;
import com.talneza.molishuwu.weidgets.ShowTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MainHotDisplayActivity extends BaseActivity {

	private Context context;
	private DisplayUtil util = new DisplayUtil();
	private ImageView bgImg;
	private MainHotMyself mainHotMyself = new MainHotMyself();
	private LinearLayout verLayout;
	private RelativeLayout hotImgageLayout, mainLayout;
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;

	/**
	 * display holds the window size from DisplayUtil; display[0] is used as the screen width and
	 * display[1] as the screen height.
	 */
	private int rowNum, colNum, display[];
	private float x, y;
	/**
	 * Comma-joined list of words now on screen. A word is appended on tap and removed 1600 ms
	 * later by handler message 1, so a word cannot be shown again while its label is still up.
	 */
	private String shownWords = "";
	private Random random = new Random();
	private MyHandler handler;
	private MusicPlayer player = new MusicPlayer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_hot);

		context = this;
		display = new DisplayUtil().GetDisplayWindow(this);
		handler = new MyHandler(Looper.myLooper());

		// The model comes as JSON in the "mainHotMyself" extra. rowNum divides the image width
		// (cells per line) and colNum divides the height (number of lines).
		mainHotMyself = new JsonToModel().analyze(getIntent().getStringExtra("mainHotMyself"), MainHotMyself.class);
		rowNum = mainHotMyself.getRowNum();
		colNum = mainHotMyself.getColNum();
		imageOptions = new ImageOptions().createOptions();
		imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}

		bgImg = (ImageView) findViewById(R.id.bgImg);
		verLayout = (LinearLayout) findViewById(R.id.verLayout);
		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		hotImgageLayout = (RelativeLayout) findViewById(R.id.hotImgageLayout);

		// bookType 1 forces landscape and 2 forces portrait. Type 3 is portrait with the image
		// forced to a centred square as wide as the screen.
		if (mainHotMyself.getBookType() == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else if (mainHotMyself.getBookType() == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else if (mainHotMyself.getBookType() == 3) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(display[0], display[0]);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			bgImg.setLayoutParams(params);
		}

		// The image URL is the appIpUpload string resource with the hotspot image path appended.
		// The grid is built only once loading completes; on failure or cancel no grid or stars
		// appear.
		imageLoader.displayImage(getString(R.string.appIpUpload) + mainHotMyself.getImagePath(), bgImg, imageOptions,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View imageView, Bitmap loadedImage) {
						// Posted so bgImg's width and height are read on a later pass of the UI
						// thread, after the loaded image has been set.
						imageView.post(new Runnable() {
							public void run() {
								// Integer division, e.g. a 1080 px wide image with rowNum 4 gives
								// 270 px cells. Leftover pixels are not covered by any cell.
								int eachW = bgImg.getWidth() / rowNum;
								int eachH = bgImg.getHeight() / colNum;

								RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(eachW, eachH);
								RelativeLayout.LayoutParams horParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, eachH);

								for (int i = 0; i < colNum; i++) {
									LinearLayout horLayout = new LinearLayout(context);
									horLayout.setLayoutParams(horParams);
									for (int j = 0; j < rowNum; j++) {
										View view = new View(context);
										view.setLayoutParams(viewParams);
										view.setId(i * rowNum + j);
										horLayout.addView(view);
									}
									verLayout.addView(horLayout);
								}

								// The 500 ms delay lets the new grid be laid out, so that the
								// cell's getLeft and its line's getTop hold real positions when
								// the stars are placed.
								new Handler().postDelayed(new Runnable() {
									public void run() {
										for (final BookContentSeparate separate : mainHotMyself.getSeparate()) {
											// An id outside the grid finds no view, and that
											// hotspot gets no star.
											final View view = findViewById(separate.getArr().get(0));
											if (view != null) {

												final ImageView imageView = new ImageView(context);
												imageView.setImageResource(R.drawable.animation_book_hot_star_yellow);
												((AnimationDrawable) imageView.getDrawable()).start();
												imageView.setPadding(5, 5, 5, 5);

												imageView.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														// The cell's top-left screen position becomes the
														// centre point for the word label.
														int[] locationArr = new int[2];
														view.getLocationOnScreen(locationArr);
														x = locationArr[0];
														y = locationArr[1];

														String word = separate.getWord() == null ? "" : separate.getWord().trim();
														if (word != null && !word.equals("")) {
															// While the word is still listed, repeat taps do
															// nothing, not even audio.
															if (shownWords.contains(word)) {
																return;
															}
														}

														/***********音频************/
														String audio = separate.getAudio();
														if (audio != null && !audio.equals("")) {
															player.playWebAudio(context, audio);
														}

														// Runs even for an empty word, which adds a bare
														// comma; a hotspot with audio and no word only plays
														// its sound.
														shownWords += word + ",";

														if (word == null || word.equals("")) {
															return;
														}

														RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
														final ShowTextView textView = new ShowTextView(context);
														textView.setLayoutParams(params);
														textView.setText(" " + word + " ");
														textView.setRandomColor();

														AnimationSet aniset;
														// Picks one of the two entry animations at random.
														if (random.nextInt(2) == 0) {
															aniset = (AnimationSet) AnimationUtils.loadAnimation(context, R.drawable.animation_show_set);
														} else {
															aniset = (AnimationSet) AnimationUtils.loadAnimation(context, R.drawable.animation_show_set_re);
														}
														// Text size starts at 90 and drops by one on each
														// pass of the loop below.
														int size = 90;
														int[] viewArr = util.GetDisplayView(textView);
														boolean outLeft = false, outTop = false, outRight = false, outBottom = false, isSparate = false;
														// shrink the text until it fits the screen width, splitting it over two lines once it gets small
														while (true) {
															// Centres the label on (x, y), then clamps it inside
															// the screen. The out flags record which edges were
															// hit, stay set for later passes and later add
															// slide-in motions.
															int paramL = (int) (x - viewArr[0] / 2);
															int paramR = (int) (x + viewArr[0] / 2);
															int paramT = (int) (y - viewArr[1] / 2);
															int paramB = (int) (y + viewArr[1] / 2);
															if (paramL < 0) {
																outLeft = true;
																paramL = 0;
															}
															if (paramT < 0) {
																outTop = true;
																paramT = 0;
															}
															if (paramR > display[0]) {
																outRight = true;
																paramL = display[0] - viewArr[0];
															}
															if (paramB > display[1]) {
																outBottom = true;
																paramT = display[1] - viewArr[1];
															}
															// The first time the size falls below 20, the words
															// are split over two lines with a break after the
															// middle word (index length/2), and the size
															// restarts at 50. For "big red ball": " big
															// red\nball " becomes " big red\nball" once the
															// trailing character is cut.
															if (size < 20 && !isSparate) {
																isSparate = true;
																String[] wordArr = word.split(" ");
																String wordTemp = " ";
																for (int j = 0; j < wordArr.length; j++) {
																	wordTemp += wordArr[j];
																	if (j == wordArr.length / 2) {
																		wordTemp += "\n";
																	} else {
																		wordTemp += " ";
																	}
																}
																wordTemp = wordTemp.substring(0, wordTemp.length() - 1);
																textView.setText(wordTemp);
																size = 50;
															}
															textView.setTextSize(size);
															size--;
															// Re-measures at the new size; the fit test and the
															// next pass's clamping use this measurement.
															viewArr = util.GetDisplayView(textView);

															// Fits when the measured width, plus 100 px of slack
															// if an edge was clamped horizontally, is no wider
															// than the screen. Otherwise the loop shrinks the
															// text again.
															if ((outLeft || outRight ? 100 : 0) + viewArr[0] <= display[0]) {
																// Each clamped edge adds a one-second slide from
																// that side, so the label moves in from the edge it
																// was pushed away from.
																if (outLeft) {
																	TranslateAnimation animation = new TranslateAnimation(-200, 100, 0, 0);
																	animation.setDuration(1000);
																	aniset.addAnimation(animation);
																}
																if (outTop) {
																	TranslateAnimation animation = new TranslateAnimation(0, 0, -100, 50);
																	animation.setDuration(1000);
																	aniset.addAnimation(animation);
																}
																if (outRight) {
																	TranslateAnimation animation = new TranslateAnimation(200, -100, 0, 0);
																	animation.setDuration(1000);
																	aniset.addAnimation(animation);
																}
																if (outBottom) {
																	TranslateAnimation animation = new TranslateAnimation(0, 0, 100, -50);
																	animation.setDuration(1000);
																	aniset.addAnimation(animation);
																}

																// Height is the measured height plus 20 px; the
																// clamped left and top become margins in mainLayout.
																RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, viewArr[1] + 20);
																params1.setMargins(paramL, paramT, 0, 0);
																textView.setLayoutParams(params1);
																textView.startAnimation(aniset);

																// Timeline: message 0 adds the label now, message 1
																// frees the word at 1600 ms, and message -1 removes
																// the label at 3200 ms.
																Message message = new Message();
																message.obj = textView;
																message.what = 0;
																handler.sendMessage(message);

																message = new Message();
																message.obj = word;
																message.what = 1;
																handler.sendMessageDelayed(message, 1600);

																message = new Message();
																message.obj = textView;
																message.what = -1;
																handler.sendMessageDelayed(message, 3200);

																break;
															}
														}
													}
												});

												// A long press is consumed (returns true), so it
												// does not also fire the tap handler.
												imageView.setOnLongClickListener(new View.OnLongClickListener() {
													@Override
													public boolean onLongClick(View v) {
														if (separate != null) {
															final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
															alertDialog.setCanceledOnTouchOutside(true);
															alertDialog.show();
															Window window = alertDialog.getWindow();
															window.setContentView(R.layout.alert_dialog);
															((TextView) window.findViewById(R.id.titleText)).setText(R.string.bookHotDelete);
															Button okBtn = (Button) window.findViewById(R.id.okBtn);
															Button noBtn = (Button) window.findViewById(R.id.noBtn);
															okBtn.setOnClickListener(new View.OnClickListener() {
																@Override
																public void onClick(View v) {
																	alertDialog.dismiss();
																	// The star is removed at once on the UI thread; its
																	// grid cell stays, so the hotspot simply loses its
																	// marker.
																	hotImgageLayout.removeView(imageView);
																	new Thread(new Runnable() {
																		public void run() {
																			try {
																				// The server is sent the whole remaining hotspot
																				// list as JSON with the id, imageID and grid size.
																				// An exception is only printed, and the star stays
																				// removed on screen.
																				mainHotMyself.getSeparate().remove(separate);
																				Map<String, Object> parameters = new HashMap<String, Object>();
																				parameters.put("id", mainHotMyself.getId());
																				parameters.put("imageID", mainHotMyself.getImageID());
																				parameters.put("rowNum", rowNum);
																				parameters.put("colNum", colNum);
																				parameters.put("separate", JSON.toJSONString(mainHotMyself.getSeparate()));
																				new MainService().post(context, "/data/moli/addUserImageHotSpotNew", parameters);
																			} catch (Exception e) {
																				e.printStackTrace();
																			}
																		}
																	}).start();
																}
															});
															noBtn.setOnClickListener(new View.OnClickListener() {
																@Override
																public void onClick(View v) {
																	alertDialog.dismiss();
																}
															});
														}
														return true;
													}
												});

												// The star is offset up and left of its cell by a
												// quarter of its measured size. Its left comes from
												// the cell's left within its line and its top from
												// the line's top within the grid.
												int[] locationArr = util.GetDisplayView(imageView);
												RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
												params.setMargins(view.getLeft() - locationArr[0] / 4, ((View) view.getParent()).getTop() - locationArr[1] / 4, 0, 0);
												imageView.setLayoutParams(params);
												hotImgageLayout.addView(imageView);
											}
										}
									}
								}, 500);
							}
						});
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Audio pauses when the activity stops and is stopped fully in onDestroy.
		player.pausePlay();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		player.stopPlay();
	}

	/**
	 * Built on the looper of the creating thread in onCreate, so adding and removing labels runs
	 * on the UI thread.
	 */
	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				TextView textView = (TextView) msg.obj;
				mainLayout.addView(textView);
			} else if (msg.what == -1) {
				TextView textView = (TextView) msg.obj;
				mainLayout.removeView(textView);
			} else if (msg.what == 1) {
				// Removes every occurrence of "word,", which lets the same word be tapped again.
				shownWords = shownWords.replace(msg.obj + ",", "");
			}
		}
	}

}
