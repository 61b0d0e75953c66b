/*
 * Shows a paged list of comments for one friend passed in as JSON and, unless the caller passes a
 * buy state of 0, lets the user subscribe with diamonds, optionally with the first coupon passed
 * in. Comment pages are fetched on a background thread by getData and handed to MyHandler on the
 * main looper. MyHandler merges each page into the adapter, advances offset and releases the fetch
 * lock through onFinish. The subscribe dialog computes the price, checks the balance, then posts
 * the subscription and, if a coupon was chosen, a coupon-use request. FriendHandler closes the
 * screen with result 1 on success or shows a server toast, and both handlers treat message 1 as
 * success and 9999 as failure.
 */
package com.talneza.molishuwu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.adapter.MainCreaterCommenAdapter;
import com.talneza.molishuwu.model.BookCouponsType;
import com.talneza.molishuwu.model.FriendInfo;
import com.talneza.molishuwu.model.FriendInfoComment;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.util.MethodUtil;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.molishuwu.weidgets.SwitchButton;
import com.talneza.molishuwu.weidgets.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the XListView listener, so pull-to-refresh and load-more call back into onRefresh and
 * onLoadMore.
 */
public class BookCreaterCommentActivity extends BaseActivityFragment implements XListView.IXListViewListener {
	private Context	context;
	private FriendInfo	friendInfo = new FriendInfo();
	private XListView	listView;
	private TextView	titleText, emptyText, subDoText;
	
	private LoadingDialog	dialog;
	private MainCreaterCommenAdapter	adapter;

	private MyHandler	handler;
	private FriendHandler	friendHandler;

	/**
	 * isGetting blocks overlapping fetches until onFinish clears it; isRefresh tells MyHandler
	 * whether to replace the adapter contents or append to them.
	 */
	private boolean	isGetting, isRefresh;
	/**
	 * length is the page size (10, set in onCreate) and offset the index of the next page to
	 * request; offset only moves after a successful page.
	 */
	private int	length,	offset;
	/**
	 * Coupon chosen in the subscribe dialog, or null for full price; read by the confirm handler
	 * and by the request thread.
	 */
	private BookCouponsType	useCoupons;
	/**
	 * Holds the last fetched page; written by the fetch thread and read by MyHandler only after
	 * the success message arrives.
	 */
	private List<FriendInfoComment>	dataList = new ArrayList<FriendInfoComment>();
	private List<BookCouponsType>	couponsList = new ArrayList<BookCouponsType>();

	private SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main_creater_comment);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		context = this;
		length = 10;
		// Both handlers are bound to the creating thread's looper so worker threads can pass their
		// results back to it.
		handler = new MyHandler(Looper.myLooper());
		friendHandler = new FriendHandler(Looper.myLooper());
		dialog = new LoadingDialog(context, true, null);

		// friendInfo and couponsList arrive as JSON strings in the intent extras and are parsed
		// once here.
		friendInfo = new JsonToModel().analyze(getIntent().getStringExtra("friendInfo"), FriendInfo.class);
		couponsList = new JsonToModelList().analyze(getIntent().getStringExtra("couponsList"), BookCouponsType.class);

		findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText(friendInfo.getNickname());

		listView = (XListView) findViewById(R.id.listView);

		emptyText = (TextView) findViewById(R.id.emptyText);
		emptyText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				offset = 0;
				BookCreaterCommentActivity.this.getData();
			}
		});

		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		// The adapter starts empty; the first page is appended by MyHandler after the getData call
		// at the end of onCreate.
		adapter = new MainCreaterCommenAdapter(context, new ArrayList<FriendInfoComment>());
		listView.setAdapter(adapter);

		subDoText = (TextView) findViewById(R.id.subDoText);
		// isBuyState defaults to 1, so the subscribe button is hidden only when the caller
		// explicitly passes 0.
		if (getIntent().getIntExtra("isBuyState", 1) == 0)
			subDoText.setVisibility(View.GONE);
		else {
			subDoText.setText(getString(R.string.MainCreaterSubscribeDo, friendInfo.getFriendBuyCount()));
			subDoText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					alertDialog.show();

					Window window = alertDialog.getWindow();
					window.setContentView(R.layout.activity_main_creater_sub_dialog);

					((TextView) window.findViewById(R.id.needText)).setText(getString(R.string.MainCreaterSubscribeDoNeed));
					((TextView) window.findViewById(R.id.haveText)).setText(getString(R.string.MainCreaterSubscribeDoHave, ApplicationAttrs.getInstance().getUserInfo().getMoliDiamod()));
					final TextView diamondText = (TextView) window.findViewById(R.id.diamondText);
					final TextView diamondDiscountText = (TextView) window.findViewById(R.id.diamondDiscountText);
					diamondText.setText(getString(R.string.MainCreaterSubscribeDoDiamond, friendInfo.getSubscriptPrice()));

					// The strike-through marks the original price when it is shown next to a
					// discounted one.
					diamondDiscountText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

					if (couponsList.size() == 0)
						window.findViewById(R.id.noneText).setVisibility(View.VISIBLE);
					else {
						final TextView couponsNameText = (TextView) window.findViewById(R.id.couponsNameText);
						final TextView couponsTimeText = (TextView) window.findViewById(R.id.couponsTimeText);

						SwitchButton switchButton = (SwitchButton) window.findViewById(R.id.switchButton);
						couponsNameText.setVisibility(View.VISIBLE);
						switchButton.setVisibility(View.VISIBLE);

						// Only the first coupon in the list is offered, and its end time string is
						// cut to its first 10 characters for display.
						final BookCouponsType coupons = couponsList.get(0);
						couponsTimeText.setText(getString(R.string.MainCreaterSubscribeDoEnd, coupons.getEndingTimeStr().substring(0,10)));

						switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									useCoupons = coupons;
									couponsNameText.setText(coupons.getCouponsName());
									// The discounted price is the subscription price times the
									// coupon discount parsed as a double, truncated to int; e.g.
									// 15 × 0.75 = 11.25 shows 11.
									diamondText.setText(getString(R.string.MainCreaterSubscribeDoDiamond, (int) (friendInfo.getSubscriptPrice() * Double.parseDouble(coupons.getCouponsDiscount()))));
									diamondDiscountText.setText(getString(R.string.MainCreaterSubscribeDoDiamondOld, friendInfo.getSubscriptPrice()));

									diamondDiscountText.setVisibility(View.VISIBLE);
									couponsTimeText.setVisibility(View.VISIBLE);
								}
								else {
									useCoupons = null;
									couponsNameText.setText(R.string.MainCreaterSubscribeDoNoUse);
									diamondText.setText(getString(R.string.MainCreaterSubscribeDoDiamond, friendInfo.getSubscriptPrice()));

									diamondDiscountText.setVisibility(View.GONE);
									couponsTimeText.setVisibility(View.GONE);
								}
							}
						});
						// Checked after the listener is attached, so the first coupon starts
						// selected and the discounted price is shown if the widget reports the
						// change.
						switchButton.setChecked(true);
					}

					window.findViewById(R.id.doText).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							alertDialog.dismiss();

							// Recomputes the cost the same way as the switch listener, then
							// subtracts it from the balance; e.g. balance 50 and cost 80 give -30,
							// which opens the top-up prompt instead of sending the request.
							int diamond = friendInfo.getSubscriptPrice();
							if (useCoupons != null)
								diamond = (int)(friendInfo.getSubscriptPrice() * Double.parseDouble(useCoupons.getCouponsDiscount()));
							diamond = ApplicationAttrs.getInstance().getUserInfo().getMoliDiamod() - diamond;
							if (diamond < 0) {
								final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
								alertDialog.setCanceledOnTouchOutside(true);
								alertDialog.show();

								Window window = alertDialog.getWindow();
								window.setContentView(R.layout.alert_dialog_blue);

								((TextView) window.findViewById(R.id.titleText)).setText(R.string.bookPricingTitle);

								window.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										alertDialog.dismiss();
										// OK leads to the purchase screen, and the subscription is
										// not attempted.
										context.startActivity(new Intent(context, MainSettingBuyActivity.class));
									}
								});

								window.findViewById(R.id.noBtn).setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										alertDialog.dismiss();
									}
								});
							}
							else {
								dialog.show();
								// Network calls run off the main thread; results return only
								// through friendHandler, which is checked for null because
								// onDestroy clears it.
								new Thread(new Runnable() {
									public void run() {
										try {
											MethodUtil methodUtil = new MethodUtil();
											String timestamp = System.currentTimeMillis()+"";
											String nonce = methodUtil.getRandom(10)+"";
											// Request signature: MD5 of app token, timestamp and nonce
											String signature = methodUtil.getMD5(getString(R.string.appToken)+timestamp+nonce, "utf-8", 0);

											Map<String, Object> requestMap = new HashMap<String, Object>();
											requestMap.put("timestamp", timestamp);
											requestMap.put("nonce", nonce);
											requestMap.put("signature", signature);

											requestMap.put("friendID", friendInfo.getId());
											// num repeats the price calculation, so the server
											// gets the same amount that was checked against the
											// balance.
											if (useCoupons == null)
												requestMap.put("num", friendInfo.getSubscriptPrice());
											else
												requestMap.put("num", (int) (friendInfo.getSubscriptPrice() * Double.parseDouble(useCoupons.getCouponsDiscount())));

											String string = new MainService().post(context, "/data/moli/addSubscribeMoliFriend", requestMap);
											// A state of 0 means success; the coupon is recorded
											// as used only after the subscription itself
											// succeeded, and a failure of either request sends
											// 9999.
											if (new JSONObject(string).getInt("state") == 0) {
												if (useCoupons == null)
													friendHandler.sendEmptyMessage(1);
												else {
													requestMap = new HashMap<String, Object>();
													requestMap.put("userID", ApplicationAttrs.getInstance().getUserInfo().getId());
													requestMap.put("useType", 2);
													requestMap.put("otherID", friendInfo.getId());
													requestMap.put("couponsID", useCoupons.getId());
													string = new MainService().post(context, "/data/moli/userUseCoupons", requestMap);
													if (new JSONObject(string).getInt("state") == 0)
														friendHandler.sendEmptyMessage(1);
													else if (friendHandler != null)
														friendHandler.sendEmptyMessage(9999);
												}
											}
											else if (friendHandler != null)
												friendHandler.sendEmptyMessage(9999);
										} catch (Exception e) {
											// Network, parse and missing-field failures all end up
											// as message 9999, which shows the server toast.
											e.printStackTrace();
											if (friendHandler != null)
												friendHandler.sendEmptyMessage(9999);
										}
									}
								}).start();
							}
						}
					});
				}
			});
		}
		getData();
	}

	private void getData() {
		// Calls made while a fetch is pending are ignored; isGetting is cleared in onFinish once
		// MyHandler has handled the result.
		if (!isGetting) {
			isGetting = true;

			emptyText.setText(R.string.loading);

			// Reset before each fetch; MyHandler reads it only when the fetch succeeded.
			dataList = new ArrayList<FriendInfoComment>();
			new Thread(new Runnable() {
				public void run() {
					try {
						Map<String, Object> requestMap = new HashMap<String, Object>();
						requestMap.put("friendID", friendInfo.getId());
						requestMap.put("offset", offset);
						requestMap.put("length", length);
						String string = new MainService().post(context, "/data/moli/getMoliFiendCommentDataList", requestMap);
						// The comment list is parsed from the msg field of the JSON reply.
						dataList = new JsonToModelList().analyze(new JSONObject(string).getString("msg"), FriendInfoComment.class);

						if (handler != null)
							handler.sendEmptyMessage(1);
					} catch (Exception e) {
						e.printStackTrace();
						if (handler != null)
							handler.sendEmptyMessage(9999);
					}
				}
			}).start();
		}
	}

	public void onRefresh() {
		// A refresh restarts from the first page and replaces the adapter contents.
		offset = 0;
		isRefresh = true;
		getData();
	}

	public void onLoadMore() {
		// Load more keeps the current offset, so it asks for the page after the last successful
		// one; e.g. after two pages offset is 20.
		isRefresh = false;
		getData();
	}

	/**
	 * Called only from MyHandler, after both success and failure, to release the fetch lock and
	 * stop both list indicators.
	 */
	public void onFinish() {
		isGetting = false;
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(format.format(new Date()));
		listView.refreshFinish(true);
	}

	protected void onDestroy() {
		// The fields are cleared so that late messages find the adapter or handler null and do
		// nothing.
		context = null;

		listView = null;
		titleText = null;
		emptyText = null;
		subDoText = null;

		adapter = null;

		handler = null;

		// 订阅请求的结果不再处理 (后台线程见到null就不再发送)
		friendHandler.removeCallbacksAndMessages(null);
		friendHandler = null;

		dataList = null;

		format = null;

		setContentView(R.layout.view_null);
		
		super.onDestroy();
	}

	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (adapter != null) {
				if (msg.what == 1) {
					// offset grows by the page size, not by the number of items returned; e.g.
					// with length 10 it moves from 0 to 10 even if only 3 comments came back.
					offset += length;
					// The initial load and the emptyText retry leave isRefresh unchanged, so they
					// append unless a pull refresh has set it.
					if (isRefresh)
						adapter.replace(dataList);
					else
						adapter.add(dataList);
				}
				// Also runs on failure, so an empty adapter after an error shows the none text,
				// and tapping it retries from offset 0.
				if (adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyText.setVisibility(View.VISIBLE);
					emptyText.setText(R.string.loadingNone);
				}
				else {
					listView.setVisibility(View.VISIBLE);
					emptyText.setVisibility(View.GONE);
				}

				onFinish();
			}
		}
	}

	private class FriendHandler extends Handler {
		public FriendHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				// Result code 1 tells the calling screen that the subscription went through.
				BookCreaterCommentActivity.this.setResult(1);
				BookCreaterCommentActivity.this.finish();
			}
			else
				Toast.makeText(context, R.string.toastServer, Toast.LENGTH_LONG).show();

			// Dismissed in both branches to close the loading dialog shown before the request
			// thread started.
			dialog.dismiss();
		}
	}
}
