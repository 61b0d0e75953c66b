/*
 * Shows a creator's profile header and book list, or a subscription page when the creator charges
 * and the current user has not subscribed. getFriendData fetches the user's coupons and the
 * creator's info on a worker thread. FriendHandler message 0 then checks the subscription state,
 * which leads to message 1 (the subscription page) or message 2 (the profile header, then
 * getData). getData loads one page of books from dataUrl into dataList, and MyHandler merges that
 * page into the adapter and advances offset. Subscribing, friend requests and collection switching
 * also run network calls off the main thread and report back through handler message codes, where
 * 9999 shows a server-error toast.
 */
package com.talneza.molishuwu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.talneza.molishuwu.R;
import com.talneza.molishuwu.adapter.MainBookAdapter;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookCollection;
import com.talneza.molishuwu.model.BookCouponsType;
import com.talneza.molishuwu.model.FriendInfo;
import com.talneza.molishuwu.model.FriendInfoComment;
import com.talneza.molishuwu.model.FriendInfoPreview;
import com.talneza.molishuwu.model.UserInfo;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.util.MethodUtil;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.molishuwu.weidgets.SwitchButton;
import com.talneza.molishuwu.weidgets.XListView;
import com.talneza.molishuwu.weidgets.XListView.IXListViewListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.previewlibrary.GPreviewBuilder;
import com.previewlibrary.ViewServer;
import com.previewlibrary.ZoomMediaLoader;
import com.previewlibrary.loader.TestImageLoader;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Serves as the click listener for the title bar, header and subscription views, and as the
 * XListView's pull-refresh and load-more listener.
 */
public class BookCreaterActivity extends BaseActivity implements IXListViewListener, OnClickListener{

	/**
	 * Read from the "createrID" intent extra. It is sent as friendID, userID, authorID and
	 * otherUserID in requests, and compared with the logged-in user's id to choose between the
	 * self and visitor count texts.
	 */
	private String createrID;
	private Context context;
	private LayoutInflater inflater;
	private MainBookAdapter adapter;
	/**
	 * Bound to the main looper and receives book-page results from getData; onDestroy sets it to
	 * null so worker threads stop posting to it.
	 */
	private MyHandler handler;
	
	private TextView titleText;
	private ImageView otherImg;
	private XListView listView;
	private ScrollView subscribeScroll;
	private TextView subDoText;
	private TextView emptyText;
	
	private ImageView imageView,addImg;
	private TextView addText,nickText,numText,descriptionText,descriptionLongText,collectionText;
	/**
	 * Receives profile, subscription and friend-request results. It is kept after onDestroy, but
	 * its handleMessage does nothing once addText is null.
	 */
	private FriendHandler friendHandler;
	private LoadingDialog dialog;
	
	/**
	 * Paging window for the book endpoint. length is fixed at 10; offset is reset to 0 on refresh
	 * or collection switch and grows by length after each successful page.
	 */
	private int offset,length;
	/**
	 * Holds only the last page fetched by a worker thread, not the whole list; MyHandler hands it
	 * to the adapter.
	 */
	private List<Book> dataList;
	private SimpleDateFormat format;
	/**
	 * isPull true means the next page replaces the adapter contents and false means it is
	 * appended; isGetting blocks overlapping getData calls until onFinish clears it.
	 */
	private boolean isPull,isGetting;

	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	private DisplayUtil displayUtil;
	/**
	 * Filled by DisplayUtil in onCreate; index 0 sizes the comment cards and index 1 sizes the
	 * cover thumbnails.
	 */
	private int[] windowArr;

	private FriendInfo friendInfo;
	/**
	 * Result of the subscription check: 0 means subscribed, and -1 means not yet checked. Every
	 * value other than 0 is treated as not subscribed.
	 */
	private int isBuyState;
	/**
	 * Coupon picked in the subscribe dialog, or null when the switch is off; the confirm click
	 * reads it to compute the price and to decide whether to redeem.
	 */
	private BookCouponsType useCoupons;
	/**
	 * Replaced by getFriendData; the subscribe dialog offers only its first entry.
	 */
	private List<BookCouponsType> couponsList;
	
	private String collectionID;
	/**
	 * Selects the endpoint getData calls; collectionID is only set when a collection row is
	 * tapped, but it is sent with every request.
	 */
	private String dataUrl;
	
	/**
	 * Sets defaults before onCreate runs. dataUrl starts at the whole-list endpoint, so the first
	 * getData loads all of the creator's books.
	 */
	public BookCreaterActivity(){
		friendInfo = new FriendInfo();
		dataList = new ArrayList<Book>();
		couponsList = new ArrayList<BookCouponsType>();
		isBuyState = -1;
		
		length = 10;
		// Formats the pull-refresh time label as month-day hour:minute.
		format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
		displayUtil = new DisplayUtil();
		windowArr = new int[2];
		
		dataUrl = "/data/moli/getMoLiListByUser";
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, and setFeatureInt after it, to
        // install the custom title layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main_creater);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        
        // Registers the window with ViewServer and gives the preview library its image loader
        // before any cover tap opens GPreviewBuilder.
        ViewServer.get(this).addWindow(this);
        ZoomMediaLoader.getInstance().init(new TestImageLoader());
        
		context = BookCreaterActivity.this;
		dialog = new LoadingDialog(context,true,null);
		createrID = getIntent().getStringExtra("createrID");
		inflater = LayoutInflater.from(context);
		// onCreate runs on the main thread, so both handlers process messages on the UI thread and
		// can touch views directly.
		handler = new MyHandler(Looper.myLooper());
		imageOptions = new ImageOptions().createRoundAvatarOptions();
		imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, so the default configuration is applied only if
		// no earlier screen initialised it.
		if(!imageLoader.isInited()){
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}
		friendHandler = new FriendHandler(Looper.myLooper());
		// Replaces the empty two-element array made in the constructor.
		windowArr = displayUtil.GetDisplayWindow(BookCreaterActivity.this);
		
		findViewById(R.id.returnBtn).setOnClickListener(BookCreaterActivity.this);
		titleText = (TextView) findViewById(R.id.titleText);
		
		otherImg = (ImageView) findViewById(R.id.otherImg);
		otherImg.setImageResource(R.drawable.main_creater_preview);
		// Stays hidden until FriendHandler message 1 shows the subscription page.
		otherImg.setVisibility(View.GONE);
		otherImg.setOnClickListener(BookCreaterActivity.this);
		
		findViewById(R.id.mainLayout).setBackgroundResource(R.color.white);
		listView = (XListView) findViewById(R.id.listView);
		subscribeScroll = (ScrollView) findViewById(R.id.subscribeScroll);
		subDoText = (TextView) findViewById(R.id.subDoText);
		
		// Inflated against a throwaway ListView so it gets list-style layout params without being
		// attached; addHeaderView with false makes it unselectable.
		View headView = inflater.inflate(R.layout.activity_book_creater_head, new ListView(context), false);
		imageView = (ImageView) headView.findViewById(R.id.imageView);
		addImg = (ImageView) headView.findViewById(R.id.addImg);
		addText = (TextView) headView.findViewById(R.id.addText);
		nickText = (TextView) headView.findViewById(R.id.nickText);
		numText = (TextView) headView.findViewById(R.id.numText);
		descriptionText = (TextView) headView.findViewById(R.id.descriptionText);
		descriptionLongText = (TextView) headView.findViewById(R.id.descriptionLongText);
		collectionText = (TextView) headView.findViewById(R.id.collectionText);
		listView.addHeaderView(headView,null,false);
		
		// A 30-pixel spacer below the last book, added as an unselectable footer.
		View footView = new View(context);
		footView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,30));
		listView.addFooterView(footView,null,false);
		
		// The empty view is added to the list's parent so setEmptyView can show it in place of an
		// empty list; tapping it restarts the whole load through getFriendData.
		emptyText = (TextView) inflater.inflate(R.layout.view_empty, new ListView(context), false);
		emptyText.setOnClickListener(BookCreaterActivity.this);
		((ViewGroup)listView.getParent()).addView(emptyText);
		listView.setEmptyView(emptyText);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(BookCreaterActivity.this);
        
        // Starts empty; pages arrive through MyHandler after getData.
        adapter = new MainBookAdapter(context,new ArrayList<Book>());
        listView.setAdapter(adapter);
		
	    descriptionLongText.setOnClickListener(BookCreaterActivity.this);
	    collectionText.setOnClickListener(BookCreaterActivity.this);
	    subDoText.setOnClickListener(BookCreaterActivity.this);
	    
		// Starts the load chain. Books are not requested until FriendHandler reaches message 2.
		getFriendData();
    }
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.returnBtn:
				// For a subscribed user viewing the subscription page, back returns to the book
				// list instead of closing; onKeyDown does the same for the hardware back key.
				if (subscribeScroll.isShown() && isBuyState==0 ){
					otherImg.setVisibility(View.GONE);
					subscribeScroll.setVisibility(View.GONE);
					subDoText.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				} else {
					finish();
				}
				break;
			// Builds the subscribe dialog with the price, the user's diamond balance and, when
			// coupons exist, a switch for the first coupon.
			case R.id.subDoText:
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.show();
				Window window = alertDialog.getWindow();
				window.setContentView(R.layout.activity_main_creater_sub_dialog);
				
				TextView needText = (TextView) window.findViewById(R.id.needText);
				needText.setText(getString(R.string.MainCreaterSubscribeDoNeed));
				
				TextView haveText = (TextView) window.findViewById(R.id.haveText);
				haveText.setText(getString(R.string.MainCreaterSubscribeDoHave,ApplicationAttrs.getInstance().getUserInfo().getMoliDiamod()));
				
				final TextView diamondText = (TextView) window.findViewById(R.id.diamondText);
				final TextView diamondDiscountText = (TextView) window.findViewById(R.id.diamondDiscountText);
				diamondText.setText(getString(R.string.MainCreaterSubscribeDoDiamond,friendInfo.getSubscriptPrice()));
				// The strike-through paint flag makes diamondDiscountText read as the old,
				// undiscounted price.
				diamondDiscountText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				
				if(couponsList.size() == 0){
					window.findViewById(R.id.noneText).setVisibility(View.VISIBLE);
				} else {
					final TextView couponsNameText = (TextView) window.findViewById(R.id.couponsNameText);
					final TextView couponsTimeText = (TextView) window.findViewById(R.id.couponsTimeText);
					SwitchButton switchButton = (SwitchButton) window.findViewById(R.id.switchButton);
					couponsNameText.setVisibility(View.VISIBLE);
					switchButton.setVisibility(View.VISIBLE);
					
					final BookCouponsType coupons = couponsList.get(0);
					// Shows only the first ten characters of the coupon's ending time string.
					couponsTimeText.setText(getString(R.string.MainCreaterSubscribeDoEnd,coupons.getEndingTimeStr().substring(0, 10)));
					switchButton.setOnCheckedChangeListener(new OnCheckedChangeListener(){
						@Override
						public void onCheckedChanged(CompoundButton switchButton, boolean checkedType) {
							if (checkedType){
								useCoupons = coupons;
								couponsNameText.setText(coupons.getCouponsName());
								// The discounted price is the subscription price times the coupon
								// discount, truncated by the int cast: price 15 and discount
								// "0.85" give 12.75, shown as 12.
								diamondText.setText(getString(R.string.MainCreaterSubscribeDoDiamond,(int)(friendInfo.getSubscriptPrice()*Double.parseDouble(coupons.getCouponsDiscount()))));
								diamondDiscountText.setText(getString(R.string.MainCreaterSubscribeDoDiamondOld,friendInfo.getSubscriptPrice()));
								diamondDiscountText.setVisibility(View.VISIBLE);
								couponsTimeText.setVisibility(View.VISIBLE);
							} else {
								useCoupons = null;
								couponsNameText.setText(R.string.MainCreaterSubscribeDoNoUse);
								diamondText.setText(getString(R.string.MainCreaterSubscribeDoDiamond,friendInfo.getSubscriptPrice()));
								diamondDiscountText.setVisibility(View.GONE);
								couponsTimeText.setVisibility(View.GONE);
							}
						}
					});
					// Opens the dialog with the coupon switched on.
					switchButton.setChecked(true);
				}
				
				// On confirm, recomputes the same price. A balance below the price prompts the
				// user to buy diamonds; otherwise the subscription request is posted on a worker
				// thread.
				window.findViewById(R.id.doText).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
						int num = friendInfo.getSubscriptPrice();
						if (useCoupons != null){
							num = (int) (friendInfo.getSubscriptPrice()*Double.parseDouble(useCoupons.getCouponsDiscount()));
						}
						int diamond = ApplicationAttrs.getInstance().getUserInfo().getMoliDiamod();
						// For example, a balance of 10 against a price of 12 shows the buy prompt
						// instead of subscribing.
						if (diamond < num){
							final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
							alertDialog.setCanceledOnTouchOutside(true);
							alertDialog.show();
							Window window = alertDialog.getWindow();
							window.setContentView(R.layout.alert_dialog_blue);
							TextView titleText = (TextView) window.findViewById(R.id.titleText);
							titleText.setText(R.string.bookPricingTitle);
							window.findViewById(R.id.okBtn).setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									alertDialog.dismiss();
									context.startActivity(new Intent(context, MainSettingBuyActivity.class));
								}
							});
							window.findViewById(R.id.noBtn).setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									alertDialog.dismiss();
								}
							});
						} else {
							dialog.show();
                            new Thread(new Runnable(){
								public void run(){
									try{
							    		MethodUtil methodUtil = new MethodUtil();
										// The signature is the MD5 of the app token, timestamp and
										// nonce joined in that order, so the server can check the
										// request against its own token.
										String timestamp = System.currentTimeMillis() + "";
										String nonce = methodUtil.getRandom(10) + "";
										String signature = methodUtil.getMD5(getString(R.string.appToken) + timestamp + nonce,"utf-8",0);
										
										Map<String,Object> requestMap = new HashMap<String,Object>();
										requestMap.put("timestamp", timestamp);
										requestMap.put("nonce", nonce);
										requestMap.put("signature", signature);
										requestMap.put("friendID", createrID);
										// num is recomputed from useCoupons with the same
										// truncating formula used in the dialog.
										if(useCoupons == null) {
											requestMap.put("num", friendInfo.getSubscriptPrice());
										} else {
											requestMap.put("num", (int)(friendInfo.getSubscriptPrice()*Double.parseDouble(useCoupons.getCouponsDiscount())));
										}
										String submitString = new MainService().post(context,"/data/moli/addSubscribeMoliFriend",requestMap);
										JSONObject obj = new JSONObject(submitString);
										int state = obj.getInt("state");
										// Without a coupon, state 0 is enough for message 3. With
										// a coupon, a second call redeems it (useType 2, otherID
										// the creator), and message 3 is sent only if that call
										// also returns state 0; otherwise the code falls through
										// to 9999.
										if (state == 0) {
											if(useCoupons == null) {
												friendHandler.sendEmptyMessage(3);
												return;
											} else {
												Map<String,Object> couponsMap = new HashMap<String,Object>();
												couponsMap.put("userID", ApplicationAttrs.getInstance().getUserInfo().getId());
												couponsMap.put("useType", 2);
												couponsMap.put("otherID", createrID);
												couponsMap.put("couponsID", useCoupons.getId());
												String couponsString = new MainService().post(context,"/data/moli/userUseCoupons",couponsMap);
												
												JSONObject logObj = new JSONObject(couponsString);
												int useState = logObj.getInt("state");
												if (useState == 0) {
													friendHandler.sendEmptyMessage(3);
													return;
												}
											}
										}
									}catch(Exception e){
										e.printStackTrace();
									}
									// Reached on a non-zero state, a failed coupon call or any
									// exception.
									if(friendHandler != null){
										friendHandler.sendEmptyMessage(9999);
									}
								}
							}).start();
						}
					}
				});
				break;
			// Lists an "all books" row followed by one row per collection, each in a random
			// colour. Tapping a row reloads the book list from the matching endpoint, and a blank
			// item closes the list.
			case R.id.collectionText:
				final AlertDialog alertDialogCollection = new AlertDialog.Builder(context).create();
				alertDialogCollection.setCanceledOnTouchOutside(true);
				alertDialogCollection.show();
				Window windowCollection = alertDialogCollection.getWindow();
				windowCollection.setContentView(R.layout.activity_main_creater_category_dialog);
				
				int r,g,b,ramdonColor;
				Random random = new Random();
				LinearLayout contentLayout = (LinearLayout) windowCollection.findViewById(R.id.contentLayout);
				// nextInt(256) yields 0 to 255, so every channel is a valid RGB component.
				r = random.nextInt(256);
				g = random.nextInt(256);
				b = random.nextInt(256);
				ramdonColor = Color.rgb(r, g, b);
				LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.activity_main_creater_category_dialog_item, new LinearLayout(context), false);
				LinearLayout linearLayout = (LinearLayout) itemLayout.findViewById(R.id.linearLayout);
				linearLayout.setBackgroundColor(ramdonColor);
				TextView textView = (TextView) itemLayout.findViewById(R.id.textView);
				textView.setText(String.format(getString(R.string.MainCreaterActivityCategoryDialogAll), friendInfo.getBookTotalCount()));
				textView.setTextColor(ramdonColor);
				textView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// Resetting offset to 0 and setting isPull to true makes the new list
						// replace the old one instead of being appended.
						offset = 0;
						isPull = true;
						dataUrl = "/data/moli/getMoLiListByUser";
						collectionText.setText(String.format(getString(R.string.MainCreaterActivityCollection), friendInfo.getBookTotalCount()));
						getData();
						alertDialogCollection.dismiss();
					}
				});
				contentLayout.addView(itemLayout);
				
				for(final BookCollection bookCollection : friendInfo.getCollectionList()){
					r = random.nextInt(256);
					g = random.nextInt(256);
					b = random.nextInt(256);
					ramdonColor = Color.rgb(r, g, b);
					LinearLayout itemLayout1 = (LinearLayout) inflater.inflate(R.layout.activity_main_creater_category_dialog_item, new LinearLayout(context), false);
					LinearLayout linearLayout1 = (LinearLayout) itemLayout1.findViewById(R.id.linearLayout);
					linearLayout1.setBackgroundColor(ramdonColor);
					TextView textView1 = (TextView) itemLayout1.findViewById(R.id.textView);
					textView1.setText(bookCollection.getName() + " (" + bookCollection.getBookSum() + getString(R.string.MainCreaterActivityCategoryDialogBook) + ")");
					textView1.setTextColor(ramdonColor);
					textView1.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							offset = 0;
							isPull = true;
							// collectionID is kept in the field so later load-more pages stay in
							// the same collection.
							collectionID = bookCollection.getId();
							dataUrl = "/data/moli/getBookByCollectionID";
							collectionText.setText(String.format(getString(R.string.MainCreaterActivityCollectionOther), bookCollection.getName() + " (" + bookCollection.getBookSum() + getString(R.string.MainCreaterActivityCategoryDialogBook) + ")"));
							getData();
							alertDialogCollection.dismiss();
						}
					});
					contentLayout.addView(itemLayout1);
				}
				contentLayout.addView(inflater.inflate(R.layout.activity_main_creater_category_dialog_item_blank, new LinearLayout(context), false));
				break;
			case R.id.descriptionLongText:
				// For a paid creator, message 1 opens the subscription page, which shows the long
				// description; otherwise the text opens in a scrollable dialog.
				if (friendInfo.getSubscriptPrice() > 0){
					friendHandler.sendEmptyMessage(1);
				} else {
					AlertDialog alertDialogLong = new AlertDialog.Builder(context).create();
					alertDialogLong.setCanceledOnTouchOutside(true);
					alertDialogLong.show();
					Window windowLong = alertDialogLong.getWindow();
					windowLong.setContentView(R.layout.activity_main_creater_description_long_dialog);
					
					TextView descriptionLongText = (TextView) windowLong.findViewById(R.id.descriptionLongText);
					descriptionLongText.setMovementMethod(ScrollingMovementMethod.getInstance());
					descriptionLongText.setText(friendInfo.getDescriptionLong());
				}
				break;
			case R.id.emptyText:
				// Retries the full chain, from coupons and creator info through to the book list.
				offset = 0;
				getFriendData();
				break;
			case R.id.otherImg:
				// The preview screen receives friendInfo, coupons and state as JSON. Request code
				// 1 lets onActivityResult treat its result code 1 as a completed subscription.
				Intent intent = new Intent(context,BookCreaterPreviewActivity.class);
				intent.putExtra("friendInfo", JSON.toJSONString(friendInfo));
				intent.putExtra("couponsList", JSON.toJSONString(couponsList));
				intent.putExtra("isBuyState", isBuyState);
				startActivityForResult(intent,1);
				break;
			case R.id.subCommentDoText:
				// Only subscribed users (state 0) may write a comment. Others get a warning whose
				// OK button opens the subscribe dialog by clicking subDoText.
				if (isBuyState != 0){
					final AlertDialog alertDialogFirst = new AlertDialog.Builder(context).create();
					alertDialogFirst.show();
					Window windowFirst = alertDialogFirst.getWindow();
					windowFirst.setContentView(R.layout.alert_dialog_warn);
					TextView titleTextFirst = (TextView) windowFirst.findViewById(R.id.titleText);
					titleTextFirst.setText(R.string.alertTitle);
					TextView warnText = (TextView) windowFirst.findViewById(R.id.warnText);
					warnText.setText(R.string.MainCreaterSubscribeCommentSubFirst);
					Button okBtn = (Button) windowFirst.findViewById(R.id.okBtn);
					okBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							alertDialogFirst.dismiss();
							subDoText.performClick();
						}
					});
				} else {
					Intent intentComment = new Intent(context,BookCreaterCommentSubmitActivity.class);
					intentComment.putExtra("friendInfo", JSON.toJSONString(friendInfo));
					startActivity(intentComment);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Coupons are fetched before creator info, so a failed coupon request throws, skips the
	 * creator fetch and ends in message 9999.
	 */
	private void getFriendData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String couponsString = new MainService().post(context,
							"/data/moli/getUserCouponDataList", null);
					// couponsList is assigned on the worker thread and read later on the UI
					// thread, once a handler message arrives.
					couponsList = new JsonToModelList().analyze(
							new JSONObject(couponsString).getString("msg"),
							BookCouponsType.class);

					Map<String, Object> requestMap = new HashMap<>();
					requestMap.put("friendID", createrID);
					String submitString = new MainService().post(context,
							"/data/friend/getMoliFriendInfo", requestMap);
					JSONObject obj = new JSONObject(submitString);

					// friendInfo is replaced only when state is 0; message 0 then starts the
					// subscription check.
					if (obj.getInt("state") == 0 && friendHandler != null) {
						friendInfo = new JsonToModel().analyze(obj.getString("msg"), FriendInfo.class);
						friendHandler.sendEmptyMessage(0);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (friendHandler != null) {
					friendHandler.sendEmptyMessage(9999);
				}
			}
		}).start();
	}

	private void getData() {
    	// Drops calls made while a request is running, such as a pull during a load-more; onFinish
    	// clears the flag after MyHandler handles the result.
    	if(!isGetting){
            isGetting = true;
    		emptyText.setText(R.string.loading);
    		// Starts each request with an empty page.
    		dataList = new ArrayList<Book>();

			new Thread(new Runnable(){
                public void run(){
                    try{
						Map<String,Object> requestMap = new HashMap<String,Object>();
						// userID and authorID both carry createrID, and collectionID is sent even
						// for the whole-list endpoint, where it may still be null.
						requestMap.put("offset", offset);
						requestMap.put("length", length);
						requestMap.put("userID", createrID);
                        requestMap.put("languageID", getString(R.string.appLanguageID));
						requestMap.put("authorID", createrID);
						requestMap.put("collectionID", collectionID);
						String resultString = new MainService().post(context,dataUrl,requestMap);
						// The whole-list endpoint returns the book array directly in msg; the
						// collection endpoint returns an object in msg whose bookList field holds
						// the array.
						if(dataUrl.equals("/data/moli/getMoLiListByUser")){
							dataList = new JsonToModelList().analyze(new JSONObject(resultString).getString("msg"), Book.class);
						} else {
							JSONObject obj = new JSONObject(resultString);
							dataList = new JsonToModelList().analyze(new JSONObject(obj.getString("msg")).getString("bookList"), Book.class);
						}
                        if(handler != null){
                            handler.sendEmptyMessage(1);
                        }
                        return;
                    }catch(Exception e){e.printStackTrace();}
					if(handler != null){
                        handler.sendEmptyMessage(9999);
                    }
					return;
                }
            }).start();
        }
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        // Preview and comment screens that finish with result code 1 are handled like a successful
        // subscription, through message 3.
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1 && resultCode == 1){	//返回页面
           friendHandler.sendEmptyMessage(3);
        }
    }
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		// Matches the returnBtn branch in onClick: a subscribed user leaves the subscription page
		// for the list, and the event is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && subscribeScroll.isShown() && isBuyState==0) {
			otherImg.setVisibility(View.GONE);
			subscribeScroll.setVisibility(View.GONE);
			subDoText.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			return true;
		} else {
			return super.onKeyDown(keyCode,event);
		}
	}
	
	@Override
	public void onRefresh() {
		// A pull starts again from the first page and replaces the adapter contents.
		offset = 0;
		isPull = true;
		getData();
	}
	
	@Override
	public void onLoadMore() {
		// Keeps the current offset, which MyHandler advanced after the last page, and appends the
		// next page.
		isPull = false;
		getData();
	}
	
	public void onFinish() {
		// Re-enables getData, stops both list animations, stamps the refresh time and calls the
		// list's refreshFinish.
		isGetting = false;
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(format.format(new Date()));
		listView.refreshFinish(true);
	}
	
	public void onResume(){
        super.onResume();
        ViewServer.get(this).setFocusedWindow(this);
    }
	
	@Override
    protected void onDestroy(){
		// Nulling handler makes running getData threads skip posting. Nulling adapter makes
		// MyHandler ignore late results, and nulling addText makes FriendHandler ignore its
		// messages.
		context = null;
		inflater = null;
		adapter = null;
		handler = null;
		dataList = null;
		format = null;
		imageOptions = null;
		imageLoader.clearMemoryCache();
		imageLoader = null;
		
    	// Swaps in an empty layout before super.onDestroy, after releasing the cached images.
    	setContentView(R.layout.view_null);
        titleText = null;
        otherImg = null;
        listView = null;
        subscribeScroll = null;
        subDoText = null;
        
        emptyText = null;
        imageView = null;
        addImg = null;
        addText = null;
        nickText = null;
        numText = null;
        descriptionText = null;
        descriptionLongText = null;
        collectionText = null;
        super.onDestroy();
        ViewServer.get(this).removeWindow(this);
    }
	
	/**
	 * Message codes: 0 creator info loaded, 1 show subscription page, 2 show profile and load
	 * books, 3 subscribed, 4 friend request sent; any other code shows a server-error toast.
	 */
	private class FriendHandler extends Handler{
		public FriendHandler(Looper looper){
			super(looper);
		}
		
		@Override
        public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(addText != null){
				if(msg.what == 0){
					// A paid creator triggers a server check of whether the user has subscribed,
					// where state 0 leads to message 2 and anything else to message 1; a free
					// creator goes straight to message 2.
					if (friendInfo.getSubscriptPrice() > 0){
                        new Thread(new Runnable(){
							public void run(){
								try{
					        		Map<String,Object> requestMap = new HashMap<String,Object>();
					        		requestMap.put("friendID", createrID);
				    				String submitString = new MainService().post(context,"/data/moli/isSubscribeMoliFriend ",requestMap);
				    				JSONObject obj = new JSONObject(submitString);
				    				
				    				// Written on the worker thread before the follow-up message is
				    				// sent, so the UI thread sees it when handling message 1 or 2.
				    				isBuyState = obj.getInt("state");
				    				if(friendHandler != null){
				    					if(isBuyState == 0){
				    						friendHandler.sendEmptyMessage(2);
				    	            	} else {
				    	            		friendHandler.sendEmptyMessage(1);
				    	            	}
				                    }
				                    return;
				                }catch(Exception e){e.printStackTrace();}
								if(friendHandler != null){
									friendHandler.sendEmptyMessage(9999);
								}
							}
						}).start();
					} else {
						friendHandler.sendEmptyMessage(2);
					}
				} else if(msg.what == 1){
					// Hides the list and shows the subscription page. The subscribe button appears
					// only when isBuyState is not 0, since the long-description tap can also open
					// this page for subscribers.
					titleText.setText(friendInfo.getNickname());
					emptyText.setVisibility(View.GONE);
	                listView.setVisibility(View.GONE);
	                otherImg.setVisibility(View.VISIBLE);
	                subscribeScroll.setVisibility(View.VISIBLE);
	                if (isBuyState != 0){
	                	subDoText.setVisibility(View.VISIBLE);
	                }
	                
					imageLoader.displayImage(getString(R.string.appIpUpload)+friendInfo.getPortraitUser(),(ImageView) findViewById(R.id.portraitImg),imageOptions);
					TextView subNickText = (TextView) findViewById(R.id.subNickText);
					subNickText.setText(friendInfo.getNickname());
					
					if(friendInfo.getDescription() != null && !friendInfo.getDescription().equals("")){
						TextView subDescriptionText = (TextView) findViewById(R.id.subDescriptionText);
						subDescriptionText.setText(friendInfo.getDescription());
					}
					
					LinearLayout subCommentLayout = (LinearLayout) findViewById(R.id.subCommentLayout);
					// 订阅者可以再次打开订阅页: 重新填写评论、评分条和封面
					subCommentLayout.removeAllViews();
					// The five bars form a histogram of scores 1 to 5, each with the comment count
					// as its maximum. A score outside 1 to 5 still counts toward the average but
					// moves no bar.
					if(friendInfo.getCommentList().size() > 0){
						ProgressBar subProgressBar1 = (ProgressBar) findViewById(R.id.subProgressBar1);
						ProgressBar subProgressBar2 = (ProgressBar) findViewById(R.id.subProgressBar2);
						ProgressBar subProgressBar3 = (ProgressBar) findViewById(R.id.subProgressBar3);
						ProgressBar subProgressBar4 = (ProgressBar) findViewById(R.id.subProgressBar4);
						ProgressBar subProgressBar5 = (ProgressBar) findViewById(R.id.subProgressBar5);
						subProgressBar1.setMax(friendInfo.getCommentList().size());
						subProgressBar2.setMax(friendInfo.getCommentList().size());
						subProgressBar3.setMax(friendInfo.getCommentList().size());
						subProgressBar4.setMax(friendInfo.getCommentList().size());
						subProgressBar5.setMax(friendInfo.getCommentList().size());
						subProgressBar1.setProgress(0);
						subProgressBar2.setProgress(0);
						subProgressBar3.setProgress(0);
						subProgressBar4.setProgress(0);
						subProgressBar5.setProgress(0);
						float rate = 0f;
						for(int i=0; i<friendInfo.getCommentList().size(); i++){
							FriendInfoComment comment = friendInfo.getCommentList().get(i);
							rate = rate + comment.getScore();
							if (comment.getScore() == 1){
								subProgressBar1.setProgress(subProgressBar1.getProgress()+1);
							} else if (comment.getScore() == 2){
								subProgressBar2.setProgress(subProgressBar2.getProgress()+1);
							} else if (comment.getScore() == 3){
								subProgressBar3.setProgress(subProgressBar3.getProgress()+1);
							} else if (comment.getScore() == 4){
								subProgressBar4.setProgress(subProgressBar4.getProgress()+1);
							} else if (comment.getScore() == 5){
								subProgressBar5.setProgress(subProgressBar5.getProgress()+1);
							}
							
							// Only the first five comments get cards, each as wide as windowArr[0]
							// minus 60dp; the last card shown (index 4, or the final comment) has
							// no right margin.
							if(i < 5){
								LinearLayout commentItemLayout = (LinearLayout) inflater.inflate(R.layout.activity_main_creater_sub_comment_item, new LinearLayout(context), false);
	                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) commentItemLayout.getLayoutParams();
	                            params.width = windowArr[0]-displayUtil.dp2px(context, 60);
	                            if(i == friendInfo.getCommentList().size()-1 || i == 4){
	                            	params.rightMargin = 0;
	                            }
	                            commentItemLayout.setLayoutParams(params);
	                            subCommentLayout.addView(commentItemLayout);
	                            
	                            RatingBar subCommentRateBar = (RatingBar) commentItemLayout.findViewById(R.id.subCommentRateBar);
	                            subCommentRateBar.setRating(comment.getScore());
	                            TextView subCommentTitleText = (TextView) commentItemLayout.findViewById(R.id.subCommentTitleText);
	                            subCommentTitleText.setText(comment.getTitle());
	                            TextView subCommentTimeText = (TextView) commentItemLayout.findViewById(R.id.subCommentTimeText);
	                            subCommentTimeText.setText(comment.getTimeStr());
	                            TextView subCommentNickText = (TextView) commentItemLayout.findViewById(R.id.subCommentNickText);
	                            subCommentNickText.setText(comment.getNickname());
	                            TextView subCommentContentText = (TextView) commentItemLayout.findViewById(R.id.subCommentContentText);
	                            subCommentContentText.setText(comment.getComment());
							}
						}
						// Average rounded down to one decimal: scores 5, 4 and 4 sum to 13, and
						// 13/3 = 4.333 becomes 4.3.
						rate = rate/friendInfo.getCommentList().size();
						BigDecimal bd = new BigDecimal(rate);
						rate = bd.setScale(1,BigDecimal.ROUND_DOWN).floatValue(); 
						TextView subRateText = (TextView) findViewById(R.id.subRateText);
						subRateText.setText(rate+"");
						RatingBar subRateBar = (RatingBar) findViewById(R.id.subRateBar);
						subRateBar.setRating(rate);
						TextView subCommentRateText = (TextView) findViewById(R.id.subCommentRateText);
	                    subCommentRateText.setText(rate+"");
					} else {
						LinearLayout commentItemLayout = (LinearLayout) inflater.inflate(R.layout.activity_main_creater_sub_comment_item_none, new LinearLayout(context), false);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) commentItemLayout.getLayoutParams();
                        params.width = windowArr[0]-displayUtil.dp2px(context, 60);
                        // The placeholder card's height is 30% of its width, so a width of 1000 px
                        // gives 300 px.
                        params.height = (int) (params.width*0.3);
                        commentItemLayout.setLayoutParams(params);
                        subCommentLayout.addView(commentItemLayout);
					}
					TextView subRateNumText = (TextView) findViewById(R.id.subRateNumText);
					// Shows the total comment count, not just the five cards shown.
					subRateNumText.setText(getString(R.string.MainCreaterSubscribeRateNum,friendInfo.getCommentList().size()+""));
					
					// context is this activity, so the shared onClick handles the write-comment
					// button.
					findViewById(R.id.subCommentDoText).setOnClickListener((BookCreaterActivity)context);
					findViewById(R.id.subCommentAllText).setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(context,BookCreaterCommentActivity.class);
							intent.putExtra("friendInfo", JSON.toJSONString(friendInfo));
							intent.putExtra("couponsList", JSON.toJSONString(couponsList));
							intent.putExtra("isBuyState", isBuyState);
							startActivityForResult(intent,1);
						}
					});
			
					if (friendInfo.getDescriptionLong() != null && !friendInfo.getDescriptionLong().equals("")){
						final TextView subDescriptionLongText = (TextView) findViewById(R.id.subDescriptionLongText);
						subDescriptionLongText.setText(friendInfo.getDescriptionLong());
						// post runs after layout, when getLineCount reflects the wrapped text.
						// Over 6 lines shows a "more" control that sets the line count to all
						// lines and then hides itself.
						subDescriptionLongText.post(new Runnable() {
		                    @Override
		                    public void run() {
		                        if(subDescriptionLongText.getLineCount() > 6){
		                            final TextView subDescriptionLongMore = (TextView) findViewById(R.id.subDescriptionLongMore);
		                            subDescriptionLongMore.setVisibility(View.VISIBLE);
		                            subDescriptionLongMore.setOnClickListener(new OnClickListener(){
										@Override
										public void onClick(View arg0) {
											subDescriptionLongText.setLines(subDescriptionLongText.getLineCount());
		                                    subDescriptionLongMore.setVisibility(View.GONE);
										}
		                            });
		                        }
		                    }
		                });
					}
					
					LinearLayout subPreviewLayout = (LinearLayout) findViewById(R.id.subPreviewLayout);
					// Clearing first keeps a repeat visit to this page from duplicating the
					// covers.
					subPreviewLayout.removeAllViews();
					
					DisplayImageOptions imageOptions = new ImageOptions().createEllipseOptions(8);
					for(int i=0; i<friendInfo.getCoverPathList().size(); i++){
						ImageView imageView = new ImageView(context);
						// Each cover is 20% of windowArr[1] high and three quarters of that wide:
						// a value of 2000 gives 400 by 300 px. Every cover after the first gets an
						// 8dp left margin.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(windowArr[1]*0.2*0.75), (int)(windowArr[1]*0.2));
						if (i != 0){
							params.setMargins(displayUtil.dp2px(context, 8), 0, 0, 0);
						}
						imageView.setLayoutParams(params);
						imageLoader.displayImage(getString(R.string.appIpUpload)+friendInfo.getCoverPathList().get(i).getImg(),imageView,imageOptions);
						final int index = i;
						imageView.setOnClickListener(new View.OnClickListener(){
		                    @Override
		                    public void onClick(View v) {
		                        List<FriendInfoPreview> previewList = new ArrayList<FriendInfoPreview>();
		                        // Every preview entry gets the bounds of the tapped thumbnail v,
		                        // and index picks the image the viewer opens on.
		                        for(int i=0; i<friendInfo.getCoverPathList().size(); i++){
		                            FriendInfoPreview preview = new FriendInfoPreview(context.getString(R.string.appIpUpload)+friendInfo.getCoverPathList().get(i).getImg());
		                            Rect bounds = new Rect();
		                            v.getGlobalVisibleRect(bounds);
		                            preview.setBounds(bounds);
		                            previewList.add(preview);
		                        }
		                        GPreviewBuilder.from((Activity)context).setData(previewList).setCurrentIndex(index).setType(GPreviewBuilder.IndicatorType.Dot).start();
		                    }
		                });
						subPreviewLayout.addView(imageView);
					}
					
					// The subscribe button's text includes the creator's buyer count.
					subDoText.setText(getString(R.string.MainCreaterSubscribeDo,friendInfo.getFriendBuyCount()));
	            } else if (msg.what == 2){
	            	// Starts the book load and fills the header with name, description, collection
	            	// total and portrait.
	            	getData();
	            	titleText.setText(friendInfo.getNickname());
	            	nickText.setText(friendInfo.getNickname());
	            	descriptionText.setText(friendInfo.getDescription());
	            	collectionText.setText(String.format(getString(R.string.MainCreaterActivityCollection), friendInfo.getBookTotalCount()));
	            	
	            	imageLoader.displayImage(getString(R.string.appIpUpload)+friendInfo.getPortraitUser(),imageView,imageOptions);
	            	if (friendInfo.getDescriptionLong() == null || friendInfo.getDescriptionLong().equals("")){
	            		descriptionLongText.setVisibility(View.GONE);
	            	}
	            	
	            	// The creator viewing their own profile sees four counts, including private
	            	// books. Others see three, and the add-friend controls are shown only when the
	            	// subscription price is 0.
	            	if(ApplicationAttrs.getInstance().getUserInfo().getId().equals(createrID)){
	            		numText.setText(String.format(getString(R.string.MainCreaterActivityNumSelf), friendInfo.getBookTotalCount(), friendInfo.getBookPublicCount(), friendInfo.getBookFriendCount(), friendInfo.getBookSelfCount()));
	            	} else {
	            		if(friendInfo.getSubscriptPrice() == 0){
	            			addImg.setVisibility(View.VISIBLE);
	                		addText.setVisibility(View.VISIBLE);
	            		}
	            		numText.setText(String.format(getString(R.string.MainCreaterActivityNum), friendInfo.getBookTotalCount(), friendInfo.getBookPublicCount(), friendInfo.getBookFriendCount()));
	            		// isFriend 1 shows "added" and 2 shows "applied", both without a click
	            		// action; any other value offers the add button.
	            		if (friendInfo.getIsFriend() == 1){
	            			addImg.setImageResource(R.drawable.main_creater_added);
		            		addText.setTextColor(ContextCompat.getColor(context, R.color.mainCreaterAdded));
		            		addText.setText(R.string.MainCreaterActivityAdded);
	            		} else if (friendInfo.getIsFriend() == 2){
	            			addImg.setImageResource(R.drawable.main_creater_applyed);
		            		addText.setTextColor(ContextCompat.getColor(context, R.color.mainCreaterApplyed));
		            		addText.setText(R.string.MainCreaterActivityApplyed);
	            		} else {
		            		addImg.setImageResource(R.drawable.main_creater_add);
		            		addText.setTextColor(ContextCompat.getColor(context, R.color.mainCreaterAdd));
		            		addText.setText(R.string.MainCreaterActivityAdd);
		            		addText.setOnClickListener(new View.OnClickListener(){
		                        @Override
		                        public void onClick(View view) {
		                        	final UserInfo userInfo = ApplicationAttrs.getInstance().getUserInfo();
		                        	// Only a logged-in user whose login type is not guest can send
		                        	// a request; others get a login toast.
		                        	if(userInfo != null && userInfo.getId() != null && ApplicationAttrs.getInstance().getLoginType() != ApplicationAttrs.getInstance().getLoginGuset()){
		                        		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		                        		alertDialog.setView(inflater.inflate(R.layout.alert_dialog_message, new LinearLayout(context), false));
		                        		alertDialog.setCanceledOnTouchOutside(true);
		                                alertDialog.show();
		                                Window window = alertDialog.getWindow();
		                                window.setContentView(R.layout.alert_dialog_message);
		                                TextView titleText = (TextView) window.findViewById(R.id.titleText);
		                                titleText.setText(R.string.MainCreaterActivityDialogTitle);
		                                final EditText msgEdit = (EditText) window.findViewById(R.id.msgEdit);
		                                // The hint is prefilled as real text, and the message
		                                // field is sent only when the user changed it.
		                                msgEdit.setText(R.string.MainCreaterActivityDialogHint);
		                                msgEdit.setSelection(msgEdit.getText().toString().length());
		                                Button okBtn = (Button) window.findViewById(R.id.okBtn);
		                                okBtn.setOnClickListener(new OnClickListener() {
		                                	public void onClick(View v) {
		                                		alertDialog.dismiss();
		                                		dialog.show();
		                                		new Thread(new Runnable(){
		                                            public void run(){
		                                            	try{
		                                            		Map<String,Object> requestMap = new HashMap<String,Object>();
						                    				requestMap.put("askUserID", userInfo.getId());
														requestMap.put("otherUserID", createrID);
						                    				if (!msgEdit.getText().toString().equals(context.getString(R.string.MainCreaterActivityDialogHint))){
		                                            			requestMap.put("message", msgEdit.getText().toString());
		                                            		}
						                    				String submitString = new MainService().post(context,"/data/friend/askAddFriend",requestMap);
						                    				JSONObject obj = new JSONObject(submitString);
						                    				int state = obj.getInt("state");
		                                    				// State 0 leads to message 4; any other state or an
		                                    				// exception leads to 9999.
		                                    				if(state == 0){
		                                    					friendHandler.sendEmptyMessage(4);
		                                        			} else {
		                                        				friendHandler.sendEmptyMessage(9999);
		                                        			}
		                                                }catch(Exception e){
		                                                	e.printStackTrace();
		                                                	friendHandler.sendEmptyMessage(9999);
		                                                }
		                                            }
		                                        }).start();
		                                	}
		                                });
		                                Button noBtn = (Button) window.findViewById(R.id.noBtn);
		                                noBtn.setOnClickListener(new OnClickListener() {
		                                	public void onClick(View v) {
		                                		alertDialog.dismiss();
		                                	}
		                                });
		                        	} else {
		                        		Toast.makeText(context, R.string.toastLogin, Toast.LENGTH_SHORT).show();
		                        	}
		                        }
		                    });
	            		}
	            	}
	            } else if (msg.what == 3){
	            	// Reloads the user's own info in the background, as the diamond balance has
	            	// changed.
	            	new Thread(new Runnable(){
						public void run(){
	            			new UserService().getMyself(context);
	            		}
	            	}).start();
	            	
					Toast.makeText(context,R.string.MainCreaterSubscribeDoOk,Toast.LENGTH_LONG).show();
					
					// Leaves the subscription page, records the user as subscribed, then sends
					// message 2 to fill the header and load the books.
					otherImg.setVisibility(View.GONE);
					subscribeScroll.setVisibility(View.GONE);
					subDoText.setVisibility(View.GONE);
					emptyText.setVisibility(View.VISIBLE);
					listView.setVisibility(View.VISIBLE);
					isBuyState = 0;
					friendHandler.sendEmptyMessage(2);
	            } else if (msg.what == 4){
	            	addImg.setImageResource(R.drawable.main_creater_applyed);
            		addText.setTextColor(ContextCompat.getColor(context, R.color.mainCreaterAdd));
            		addText.setText(R.string.MainCreaterActivityApplyed);
            		// Removing the listener stops the user from sending the same request again.
            		addText.setOnClickListener(null);
	                Toast.makeText(context,R.string.MainCreaterActivityApplyed,Toast.LENGTH_LONG).show();
				} else {
	            	Toast.makeText(context,R.string.toastServer,Toast.LENGTH_LONG).show();
	            }
				
				// Closes the loading dialog after every handled message, whichever branch ran.
				dialog.dismiss();
			}
        }
	}
	
	@SuppressWarnings("unchecked")
	private class MyHandler extends Handler{
        public MyHandler(Looper looper){
			super(looper);
		}
        
        @Override
        public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(adapter != null){
				if(msg.what == 1){
					// offset grows by length on every success, whatever the page size: 0 becomes
					// 10 after the first page and 20 after the second.
					offset = offset + length;
	    			if(isPull){
	    				adapter.replace(dataList);
	    			}else{
	    				adapter.add(dataList);
	            	}
		        }
				
				// Shows the "nothing found" text on the empty view when the adapter still holds no
				// books, after success or failure.
				if(adapter.getCount() == 0){
	        		emptyText.setText(R.string.loadingNone);
	        	}
	        	onFinish();
			}
        }
	}
}
