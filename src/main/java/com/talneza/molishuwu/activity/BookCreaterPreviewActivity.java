/*
 * Shows a paged list of books belonging to the friend passed in the intent, and offers a
 * subscription to that friend priced in diamonds, with an optional coupon discount. onCreate
 * parses the "friendInfo" and "couponsList" extras, wires the list and the subscribe dialog, then
 * calls getData. getData fetches one page on a worker thread and posts to MyHandler on the main
 * looper, which merges the page into the adapter and calls onFinish to allow the next load. The
 * subscribe confirmation posts the purchase, plus a coupon-use request when a coupon is selected,
 * and FriendHandler then closes the activity with result 1 or shows a server-error toast. The
 * fields offset, isRefresh, isGetting, dataList and useCoupons are shared between the UI thread
 * and these worker threads.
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
import com.talneza.molishuwu.adapter.MainBookCreatePreviewAdapter;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookCouponsType;
import com.talneza.molishuwu.model.FriendInfo;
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

public class BookCreaterPreviewActivity extends BaseActivityFragment implements XListView.IXListViewListener
{
	/**
	 * Receives purchase outcomes from the worker thread: what 1 means success, and any other value
	 * (9999 here) means failure.
	 */
	private FriendHandler friendHandler;
	private Context context;
	private TextView titleText;
	private TextView emptyText;
	private TextView subDoText;
	private XListView listView;
	private MyHandler handler;
	private MainBookCreatePreviewAdapter adapter;
	private LoadingDialog dialog;
	
	/**
	 * Start index of the next page. MyHandler advances it by length only after a successful load,
	 * and refresh or a tap on the empty text resets it to 0.
	 */
	private int offset;
	/**
	 * Chooses whether MyHandler replaces the adapter contents (pull-to-refresh) or appends to them
	 * (load more).
	 */
	private boolean isRefresh;
	/**
	 * Stops overlapping loads. getData sets it and only onFinish clears it, so a load that never
	 * reaches MyHandler blocks all later loads.
	 */
	private boolean isGetting;
	
	private FriendInfo friendInfo=new FriendInfo();
	private List<Book> dataList=new ArrayList<Book>();
	private List<BookCouponsType> couponsList=new ArrayList<BookCouponsType>();
	/**
	 * Coupon currently selected in the subscribe dialog, or null for full price. It is read both
	 * by the confirm click and by the purchase thread.
	 */
	private BookCouponsType useCoupons;
	/**
	 * Page size sent to the server; after two successful loads offset is 20.
	 */
	private int length=10;
	private SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm",Locale.getDefault()); 
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main_creater_preview);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		context=this;
		// Both handlers use the main looper, so messages sent from worker threads are handled on
		// the UI thread, where views may be touched.
		handler=new MyHandler(Looper.myLooper());
		friendHandler=new FriendHandler(Looper.myLooper());
		dialog=new LoadingDialog(context,true,null);

		friendInfo=new JsonToModel().analyze(getIntent().getStringExtra("friendInfo"), FriendInfo.class);
		couponsList=new JsonToModelList().analyze(getIntent().getStringExtra("couponsList"), BookCouponsType.class);
		findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View arg0) 
			{
				finish();
			}
		});
		
		titleText=(TextView) findViewById(R.id.titleText);
		// The title shows the friend's total book count.
		titleText.setText(getString(R.string.MainCreaterActivityCategoryDialogAll,friendInfo.getBookTotalCount()));	
		listView = (XListView) findViewById(R.id.listView);
		emptyText=(TextView) findViewById(R.id.emptyText);
		emptyText.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View arg0) 
			{
				// Tapping the empty text reloads from the first page.
				offset=0;
				getData();
			}
		});
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		// The adapter starts empty and is filled only by MyHandler.
		adapter=new MainBookCreatePreviewAdapter(context, new ArrayList<Book>(),false);
		listView.setAdapter(adapter);
		
		subDoText=(TextView) findViewById(R.id.subDoText);
		// An isBuyState extra of 0 hides the subscribe button; when the extra is missing it
		// defaults to 1, so the button is shown.
		if(getIntent().getIntExtra("isBuyState", 1)==0)
		{
			subDoText.setVisibility(View.GONE);
		}
		else
		{
			subDoText.setText(getString(R.string.MainCreaterSubscribeDo,friendInfo.getFriendBuyCount()));
			subDoText.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View arg0) 
				{
					// The custom layout is set on the window after show(), because AlertDialog
					// installs its own content when it is shown and would otherwise replace this
					// layout.
					final AlertDialog alertDialog=new AlertDialog.Builder(context).create();
					alertDialog.show();
					Window window=alertDialog.getWindow();
					window.setContentView(R.layout.activity_main_creater_sub_dialog);
					((TextView) window.findViewById(R.id.needText)).setText(getString(R.string.MainCreaterSubscribeDoNeed));
					((TextView) window.findViewById(R.id.haveText)).setText(getString(R.string.MainCreaterSubscribeDoHave,ApplicationAttrs.getInstance().getUserInfo().getMoliDiamod()));
					final TextView diamondText=(TextView) window.findViewById(R.id.diamondText);
					final TextView diamondDiscountText=(TextView) window.findViewById(R.id.diamondDiscountText);
					diamondText.setText(getString(R.string.MainCreaterSubscribeDoDiamond,friendInfo.getSubscriptPrice()));
					// The strike-through shows the undiscounted price as crossed out.
					diamondDiscountText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
					// With no coupons only the "none" text appears and useCoupons is never
					// assigned here, so the full price is charged.
					if(couponsList.size()==0)
					{
						window.findViewById(R.id.noneText).setVisibility(View.VISIBLE);
					}
					else
					{
						final TextView couponsNameText=(TextView) window.findViewById(R.id.couponsNameText);
						final TextView couponsTimeText=(TextView) window.findViewById(R.id.couponsTimeText);
						SwitchButton switchButton=(SwitchButton) window.findViewById(R.id.switchButton);
						couponsNameText.setVisibility(View.VISIBLE);
						switchButton.setVisibility(View.VISIBLE);
						// Only the first coupon in the list is offered.
						final BookCouponsType coupons=couponsList.get(0);
						// Shows only the first ten characters of the coupon's ending time.
						couponsTimeText.setText(getString(R.string.MainCreaterSubscribeDoEnd, coupons.getEndingTimeStr().substring(0, 10)));
						switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
						{	
							@Override
							public void onCheckedChanged(CompoundButton arg0, boolean arg1) 
							{
								if(arg1)
								{
									useCoupons=coupons;
									couponsNameText.setText(coupons.getCouponsName());
									// The discounted price is the subscription price times the
									// coupon discount string, truncated by the int cast; for
									// example 99 × "0.85" = 84.15, shown as 84.
									diamondText.setText(getString(R.string.MainCreaterSubscribeDoDiamond,(int)(friendInfo.getSubscriptPrice()*Double.parseDouble(coupons.getCouponsDiscount()))));
									diamondDiscountText.setText(getString(R.string.MainCreaterSubscribeDoDiamondOld,friendInfo.getSubscriptPrice()));
									diamondDiscountText.setVisibility(View.VISIBLE);
									couponsTimeText.setVisibility(View.VISIBLE);
								}
								else
								{
									useCoupons=null;
									couponsNameText.setText(R.string.MainCreaterSubscribeDoNoUse);
									diamondText.setText(getString(R.string.MainCreaterSubscribeDoDiamond,friendInfo.getSubscriptPrice()));
									diamondDiscountText.setVisibility(View.GONE);
									couponsTimeText.setVisibility(View.GONE);
								}
							}
						});
						// Preselects the coupon switch.
						switchButton.setChecked(true);
					}
					window.findViewById(R.id.doText).setOnClickListener(new View.OnClickListener() 
					{	
						@Override
						public void onClick(View arg0) 
						{
							alertDialog.dismiss();
							// Recomputes the price by the same rule the dialog displays, then
							// compares it with the user's current diamond balance.
							int num=friendInfo.getSubscriptPrice();
							if(useCoupons!=null) num=(int)(friendInfo.getSubscriptPrice()*Double.parseDouble(useCoupons.getCouponsDiscount()));
							int diamond=ApplicationAttrs.getInstance().getUserInfo().getMoliDiamod();
							// When the balance is too low, no request is sent; the user is offered
							// the MainSettingBuyActivity screen instead.
							if(diamond<num)
							{
								final AlertDialog alertDialog=new AlertDialog.Builder(context).create();
								alertDialog.setCanceledOnTouchOutside(true);
								alertDialog.show();
								Window window=alertDialog.getWindow();
								window.setContentView(R.layout.alert_dialog_blue);
								((TextView) window.findViewById(R.id.titleText)).setText(R.string.bookPricingTitle);
								window.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() 
								{	
									@Override
									public void onClick(View arg0) 
									{
										alertDialog.dismiss();
										context.startActivity(new Intent(context, MainSettingBuyActivity.class));
									}
								});
								window.findViewById(R.id.noBtn).setOnClickListener(new View.OnClickListener() 
								{	
									@Override
									public void onClick(View arg0) 
									{
										alertDialog.dismiss();
									}
								});
							}
							else
							{
								// FriendHandler dismisses this loading dialog on every outcome.
								dialog.show();
								new Thread(new Runnable() 
								{	
									@Override
									public void run() 
									{
										try
										{
											MethodUtil methodUtil=new MethodUtil();
											String timestamp=System.currentTimeMillis()+"";
											String nonce=methodUtil.getRandom(10)+"";
											// The request is signed with the MD5 of the appToken
											// string followed by the timestamp and nonce, all
											// three of which are sent with it.
											String signature=methodUtil.getMD5(getString(R.string.appToken)+timestamp+nonce, "utf-8", 0);
											Map<String, Object> requestMap=new HashMap<String, Object>();
											requestMap.put("timestamp", timestamp);
											requestMap.put("nonce", nonce);
											requestMap.put("signature", signature);
											requestMap.put("friendID", friendInfo.getId());
											if(useCoupons==null)
											{
												requestMap.put("num", friendInfo.getSubscriptPrice());
											}
											else
											{
												requestMap.put("num", (int)(friendInfo.getSubscriptPrice()*Double.parseDouble(useCoupons.getCouponsDiscount())));
											}
											String response=new MainService().post(context, "/data/moli/addSubscribeMoliFriend", requestMap);
											// A state of 0 means success. With a coupon, success
											// is reported only if the coupon-use call also returns
											// 0; otherwise control falls through to the failure
											// message, even though the subscription request
											// already succeeded.
											if(new JSONObject(response).getInt("state")==0)
											{
												if(useCoupons==null)
												{
													friendHandler.sendEmptyMessage(1);
													return;
												}
												else
												{
													Map<String, Object> couponsRequestMap=new HashMap<String, Object>();
													couponsRequestMap.put("userID", ApplicationAttrs.getInstance().getUserInfo().getId());
													couponsRequestMap.put("useType", 2);
													couponsRequestMap.put("otherID", friendInfo.getId());
													couponsRequestMap.put("couponsID", useCoupons.getId());
													String couponsResponse=new MainService().post(context, "/data/moli/userUseCoupons", couponsRequestMap);
													if(new JSONObject(couponsResponse).getInt("state")==0)
													{
														friendHandler.sendEmptyMessage(1);
														return;
													}
												}
											}
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
										// Reached on a non-zero state, a JSON error or any
										// exception from the network calls.
										if(friendHandler!=null) friendHandler.sendEmptyMessage(9999);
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
	
	/**
	 * Starts a background fetch of the page at offset unless one is already running; MyHandler
	 * receives 1 with dataList filled, or 9999 on error.
	 */
	private void getData()
	{
		if(!isGetting)
		{
			isGetting=true;
			emptyText.setText(R.string.loading);
			// Cleared before the request; the worker thread then replaces it with the parsed page,
			// which MyHandler reads.
			dataList=new ArrayList<Book>();
			new Thread(new Runnable() 
			{	
				@Override
				public void run() 
				{
					try
					{
						Map<String, Object> requestMap=new HashMap<String, Object>();
						requestMap.put("offset", offset);
						requestMap.put("length", length);
						requestMap.put("userID", friendInfo.getId());
						requestMap.put("languageID", getString(R.string.appLanguageID));
						String response=new MainService().post(context, "/data/moli/getMoLiListByUserIsFriend", requestMap);
						// The response's "msg" field holds the book list as JSON text.
						dataList=new JsonToModelList().analyze(new JSONObject(response).getString("msg"), Book.class);
						if(handler!=null) handler.sendEmptyMessage(1);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						if(handler!=null) handler.sendEmptyMessage(9999);
					}
				}
			}).start();
		}
	}
	
	@Override
	public void onRefresh() 
	{
		// Pull-to-refresh restarts at offset 0 and replaces the list.
		offset=0;
		isRefresh=true;
		getData();
	}

	@Override
	public void onLoadMore() 
	{
		// Load-more keeps the current offset and appends the next page.
		isRefresh=false;
		getData();
	}
	
	private class FriendHandler extends Handler
	{  
        public FriendHandler(Looper looper)
        {  
            super(looper);  
        }
        @Override  
        public void handleMessage(Message msg)
        {  
            super.handleMessage(msg);
            if(msg.what==1)
            {
            	// Result code 1 tells the calling screen that the subscription went through.
            	setResult(1);
            	finish();
            }
            else
            {
            	Toast.makeText(context, R.string.toastServer, Toast.LENGTH_LONG).show();
            }
            dialog.dismiss();
        }
	}
	
	private class MyHandler extends Handler
	{  
        public MyHandler(Looper looper)
        {  
            super(looper);  
        }  
        @Override  
        public void handleMessage(Message msg)
        {  
            super.handleMessage(msg);
            // adapter is null after onDestroy, so a message that arrives late changes nothing.
            if(adapter!=null)
            {
                if(msg.what==1)
                {
                	// The offset moves forward only on success, so a failed page is requested
                	// again on the next load-more.
                	offset+=length;
                	if(isRefresh)
                	{
                		adapter.replace(dataList);
                	}
                	else
                	{
                		adapter.add(dataList);
                	}
                }
                
                // The empty state is decided by the adapter's total count, so a failed load leaves
                // existing items visible, and with no items it shows the "none" text.
                if(adapter.getCount()==0)
        		{
        			listView.setVisibility(View.GONE);
        			emptyText.setVisibility(View.VISIBLE);
        			emptyText.setText(R.string.loadingNone);
        		}
        		else
        		{
        			listView.setVisibility(View.VISIBLE);
        			emptyText.setVisibility(View.GONE);
        		}
        		onFinish();
            }
        }
	}
	
	/**
	 * Must run after every load; it clears isGetting and resets the list's refresh and load-more
	 * indicators, recording the current time as the refresh time.
	 */
	public void onFinish() 
	{
		isGetting=false;
		listView.stopRefresh();  
		listView.stopLoadMore();
		listView.setRefreshTime(format.format(new Date()));
		listView.refreshFinish(true);
	}
	
	@Override
	protected void onDestroy() 
	{
		// Clears the handler and views so worker threads, which check handler for null, stop
		// posting back.
		context=null;
		listView=null;
		titleText=null;
		emptyText=null;
		subDoText=null;
		adapter=null;
		handler=null;
		dataList=null;
		format=null;
		setContentView(R.layout.view_null);
		super.onDestroy();
	}
}
