/*
 * Lets the user pick one of six diamond packages and a payment channel, Alipay or WeChat Pay, and
 * then buys the package. Tapping buy starts a worker thread. It signs a request with the app
 * token, a timestamp and a nonce, and posts it to the server to get a signed order. It reports
 * back through MyHandler on the main thread. Alipay is paid on the worker thread and its result
 * string is judged in the handler, while a WeChat order becomes a PayReq whose outcome arrives
 * later as a "WeixinPayResult" broadcast. The fields number, price and type hold the current
 * selection and are read by the worker threads.
 */
package com.talneza.molishuwu.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.AlipayPayResult;
import com.talneza.molishuwu.model.AlipaySign;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.MethodUtil;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles the payment-method rows, the buy button and the back button, while the six package rows
 * go to clickListener.
 */
public class MainSettingBuyActivity extends BaseActivity implements View.OnClickListener{
	private Context context;
	private ImageView alipayCheckImg;
	private ImageView weixinCheckImg;
	private RelativeLayout alipayLayout;
	private RelativeLayout weixinLayout;
	private TextView buyText;
	private TextView hintText;
	/**
	 * Bound in onCreate to the creating thread's looper, so every message posted from a worker
	 * thread is handled on the UI thread, where toasts and the dialog can be touched.
	 */
	private MyHandler handler;
	private LoadingDialog dialog;
	private TextView titleText;
	private LinearLayout textLayout1,textLayout2,textLayout3,textLayout4,textLayout5,textLayout6;
	private TextView textView1,textView2,textView3,textView4,textView5,textView6;
	/**
	 * Diamond count of the selected package. It is sent to the server and also serves as the key
	 * clickListener uses to find and un-highlight the previous row; 540 matches the textLayout2
	 * case.
	 */
	private int number = 540;
	/**
	 * 1 selects Alipay; in the buy branch any other value takes the WeChat path.
	 */
	private int type = 1;
	/**
	 * Amount sent to the server with the order, set together with number in clickListener.
	 */
	private double price = 45;
	private TextView textViewHint1,textViewHint2,textViewHint3,textViewHint4,textViewHint5,textViewHint6;
	
	/**
	 * What-codes for MyHandler: an Alipay result string, a failure toast, a WeChat order JSON to
	 * launch, and a completed purchase.
	 */
	private final int SDK_PAY_YES = 1;
	private final int SDK_PAY_NO = 2;
	private final int SDK_PAY_WEIXIN = 3;
	private final int ADD_DIAMOND_SUCEESS = 4;
	private MethodUtil methodUtil = new MethodUtil();
	private IWXAPI wxApi;
	/**
	 * Computed once in onCreate; when false, buy only shows a toast and no request is made.
	 */
	private boolean isWxPaySupported;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main_buy);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		
		context = this;
		handler = new MyHandler(Looper.myLooper());
		// Shown before each server request and dismissed at the end of every handleMessage call,
		// whatever the message code.
		dialog = new LoadingDialog(context, false, null);
		findViewById(R.id.returnBtn).setOnClickListener(this);
		titleText = (TextView)findViewById(R.id.titleText);
		titleText.setText(R.string.MainSettingBuyTitleText);
		
		
		textLayout1 = (LinearLayout) findViewById(R.id.textLayout1);
		textLayout2 = (LinearLayout) findViewById(R.id.textLayout2);
		textLayout3 = (LinearLayout) findViewById(R.id.textLayout3);
		textLayout4 = (LinearLayout) findViewById(R.id.textLayout4);
		textLayout5 = (LinearLayout) findViewById(R.id.textLayout5);
		textLayout6 = (LinearLayout) findViewById(R.id.textLayout6);
		
		textView1 = (TextView) findViewById(R.id.textView1);
		textView2 = (TextView) findViewById(R.id.textView2);
		textView3 = (TextView) findViewById(R.id.textView3);
		textView4 = (TextView) findViewById(R.id.textView4);
		textView5 = (TextView) findViewById(R.id.textView5);
		textView6 = (TextView) findViewById(R.id.textView6);
		
		textViewHint1 = (TextView) findViewById(R.id.textViewHint1);
		textViewHint2 = (TextView) findViewById(R.id.textViewHint2);
		textViewHint3 = (TextView) findViewById(R.id.textViewHint3);
		textViewHint4 = (TextView) findViewById(R.id.textViewHint4);
		textViewHint5 = (TextView) findViewById(R.id.textViewHint5);
		textViewHint6 = (TextView) findViewById(R.id.textViewHint6);
		
		
		textLayout1.setOnClickListener(clickListener);
		textLayout2.setOnClickListener(clickListener);
		textLayout3.setOnClickListener(clickListener);
		textLayout4.setOnClickListener(clickListener);
		textLayout5.setOnClickListener(clickListener);
		textLayout6.setOnClickListener(clickListener);
		
		alipayLayout = (RelativeLayout)findViewById(R.id.alipayLayout);
		weixinLayout = (RelativeLayout)findViewById(R.id.weixinLayout);
		alipayCheckImg = (ImageView)findViewById(R.id.alipayCheckImg);
		weixinCheckImg = (ImageView)findViewById(R.id.weixinCheckImg);
		alipayLayout.setOnClickListener(this);
		weixinLayout.setOnClickListener(this);
		buyText = (TextView)findViewById(R.id.buyText);
		hintText = (TextView)findViewById(R.id.hintText);
		buyText.setOnClickListener(this);
		hintText.setOnClickListener(this);
		
		// The app is registered with the WeChat SDK here, so that sendReq in the handler can
		// launch payment later.
		wxApi = WXAPIFactory.createWXAPI(this,getString(R.string.appWeiXinID),false);
		wxApi.registerApp(getString(R.string.appWeiXinID));
		isWxPaySupported = wxApi.getWXAppSupportAPI()>=0x22000001;
		
		// Receives the WeChat payment outcome; it must be paired with unregisterReceiver in
		// onDestroy.
		registerReceiver(broadReceiver,new IntentFilter("WeixinPayResult"));
	}
	
	
	
	/**
	 * Moves the highlight between package rows in two steps: first it restores the row that
	 * matches the current number to its plain colours, then it highlights the tapped row and
	 * stores its number and price. Example: with number 540, tapping textLayout3 whitens
	 * textLayout2, then sets number 1170 and price 78 and colours textLayout3.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Matches on the old number before the second switch overwrites it, so this step must
            // run first.
            switch (number) {
			case 250:
				 textLayout1.setBackgroundResource(R.color.white);
				 textView1.setTextColor(ContextCompat.getColor(context, R.color.c333333));
				 textViewHint1.setTextColor(ContextCompat.getColor(context, R.color.aaaaaa));
				break;
			case 540:
				textLayout2.setBackgroundResource(R.color.white);
				 textView2.setTextColor(ContextCompat.getColor(context, R.color.c333333));
				 textViewHint2.setTextColor(ContextCompat.getColor(context, R.color.aaaaaa));
				break;
			case 1170:
				textLayout3.setBackgroundResource(R.color.white);
				 textView3.setTextColor(ContextCompat.getColor(context, R.color.c333333));
				 textViewHint3.setTextColor(ContextCompat.getColor(context, R.color.aaaaaa));
				break;
			case 1764:
				 textLayout4.setBackgroundResource(R.color.white);
				 textView4.setTextColor(ContextCompat.getColor(context, R.color.c333333));
				 textViewHint4.setTextColor(ContextCompat.getColor(context, R.color.aaaaaa));
				break;
			case 4160:
				 textLayout5.setBackgroundResource(R.color.white);
				 textView5.setTextColor(ContextCompat.getColor(context, R.color.c333333));
				 textViewHint5.setTextColor(ContextCompat.getColor(context, R.color.aaaaaa));
				break;
			case 6660:
				textLayout6.setBackgroundResource(R.color.white);
				 textView6.setTextColor(ContextCompat.getColor(context, R.color.c333333));
				 textViewHint6.setTextColor(ContextCompat.getColor(context, R.color.aaaaaa));
				break;
			}
     
            switch (v.getId()) {
               case R.id.textLayout1:
            	   number = 250;
            	   price = 25;
            	   textLayout1.setBackgroundResource(R.color.mainColor);
            	    textView1.setTextColor(ContextCompat.getColor(context, R.color.white));
					textViewHint1.setTextColor(ContextCompat.getColor(context, R.color.white));
                    break;
               case R.id.textLayout2:
            	   number = 540;
            	   price = 45;
            	   textLayout2.setBackgroundResource(R.color.mainColor);
            	    textView2.setTextColor(ContextCompat.getColor(context, R.color.white));
					textViewHint2.setTextColor(ContextCompat.getColor(context, R.color.white));
                    break;
               case R.id.textLayout3:
            	   number = 1170;
            	   price = 78;
            	   textLayout3.setBackgroundResource(R.color.mainColor);
            	    textView3.setTextColor(ContextCompat.getColor(context, R.color.white));
					textViewHint3.setTextColor(ContextCompat.getColor(context, R.color.white));
                    break;
               case R.id.textLayout4:
            	   number = 1764;
            	   price = 98;
            	   textLayout4.setBackgroundResource(R.color.mainColor);
            	    textView4.setTextColor(ContextCompat.getColor(context, R.color.white));
					textViewHint4.setTextColor(ContextCompat.getColor(context, R.color.white));
                    break;
               case R.id.textLayout5:
            	   number = 4160;
            	   price = 208;
            	   textLayout5.setBackgroundResource(R.color.mainColor);
            	    textView5.setTextColor(ContextCompat.getColor(context, R.color.white));
					textViewHint5.setTextColor(ContextCompat.getColor(context, R.color.white));
                    break;
               case R.id.textLayout6:
            	   number = 6660;
            	   textLayout6.setBackgroundResource(R.color.mainColor); 
            	   textView6.setTextColor(ContextCompat.getColor(context, R.color.white));
				   textViewHint6.setTextColor(ContextCompat.getColor(context, R.color.white));
                    break;
            }
        }
    };

	@Override
	public void onClick(View v) {
		// Selecting a channel only changes type and swaps the two check images; nothing is sent
		// until buyText is tapped.
		switch (v.getId()) {
		case R.id.alipayLayout:
			type = 1;
			alipayCheckImg.setImageResource(R.drawable.umeng_update_btn_check_on_holo_light);
			weixinCheckImg.setImageResource(R.drawable.umeng_update_btn_check_off_holo_light);
			break;
		case R.id.weixinLayout:
			type = 2;
			alipayCheckImg.setImageResource(R.drawable.umeng_update_btn_check_off_holo_light);
			weixinCheckImg.setImageResource(R.drawable.umeng_update_btn_check_on_holo_light);
			break;
		case R.id.buyText:
			if(number != 0){
				if(type == 1){
					dialog.show();
					// Network calls and the blocking Alipay call run off the UI thread, and every
					// outcome goes back through handler.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								String timestamp = System.currentTimeMillis()+"";
								String nonce = methodUtil.getRandom(10)+"";
								// The signature is derived from the app token joined with this
								// timestamp and nonce. The server gets timestamp, nonce and
								// signature, but never the token itself.
								String md5 = getString(R.string.appToken)+timestamp+nonce;
								String signature = methodUtil.getMD5(md5, "utf-8", 0);
								
								Map<String, Object> map = new HashMap<String, Object>();
						        map.put("timestamp", timestamp);
						        map.put("nonce", nonce);
						        map.put("signature", signature);
						        // The same formatted package name, filled with number, is used as
						        // both subject and body.
						        map.put("subject", String.format(getString(R.string.MainSettingBuyPayName), number));
						        map.put("body", String.format(getString(R.string.MainSettingBuyPayName), number));
						        map.put("num", number);
						        map.put("platform", 3);
						        map.put("price", price);
						      
						        MainService mainService = new MainService();
						        String jsonString = mainService.post(context,"/data/moli/getAlipaySign",map);
						        JSONObject jObject = new JSONObject(jsonString);
						        // A state of 0 means the server returned a signed order inside
						        // "msg"; any other state, or any exception, leads to SDK_PAY_NO.
						        if(jObject.getInt("state") == 0){
						        	AlipaySign alipaySign = new JsonToModel().analyze(jObject.getString("msg"), AlipaySign.class);
									
									String orderInfo = alipaySign.getOrderInfo();
									String sign = alipaySign.getSign();
									// The sign is URL-encoded and then joined to the order info as
									// quoted sign and sign_type parameters, forming the single
									// string PayTask expects.
									sign = URLEncoder.encode(sign, "UTF-8");
									String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + "sign_type=\"RSA\"";
									
									// any message dismisses the loading dialog before the Alipay screen opens
									handler.sendEmptyMessage(99);
									
									// pay blocks until the Alipay flow returns its result string,
									// which is why it runs on this worker thread.
									PayTask alipay = new PayTask((Activity) context);
									String result = alipay.pay(payInfo, true);
									
									// The raw result is handed to the handler, which parses it
									// into AlipayPayResult.
									Message msg = new Message();
									msg.what = SDK_PAY_YES;
									msg.obj = result;
									handler.sendMessage(msg);
						        }else{
						        	handler.sendEmptyMessage(SDK_PAY_NO);
						        }
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(SDK_PAY_NO);
							}
						}
					}).start();
				}else{
					// The WeChat path follows the same signing and request steps, but it calls the
					// getWeixinSign endpoint and does not pay on this thread.
					if(isWxPaySupported){
						dialog.show();
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								try {
									String timestamp = System.currentTimeMillis()+"";
									String nonce = methodUtil.getRandom(10)+"";
									String md5 = getString(R.string.appToken)+timestamp+nonce;
									String signature = methodUtil.getMD5(md5, "utf-8", 0);
									
									Map<String, Object> map = new HashMap<String, Object>();
							        map.put("timestamp", timestamp);
							        map.put("nonce", nonce);
							        map.put("signature", signature);
							        map.put("subject", String.format(getString(R.string.MainSettingBuyPayName), number));
							        map.put("body", String.format(getString(R.string.MainSettingBuyPayName), number));
							        map.put("num", number);
							        map.put("platform", 3);
							        map.put("price", price);
							        MainService mainService = new MainService();
							        String jsonString = mainService.post(context,"/data/moli/getWeixinSign",map);
							       
							        JSONObject jObject = new JSONObject(jsonString);
							        if(jObject.getInt("state") == 0){
										// The "msg" field holds a JSON string with the fields the
										// handler copies into PayReq.
										JSONObject object = new JSONObject(jObject.getString("msg"));
										Message msg = new Message();
										msg.what = SDK_PAY_WEIXIN;
										msg.obj = object;
										handler.sendMessage(msg);
							        }else{
							        	handler.sendEmptyMessage(SDK_PAY_NO);
							        }
								} catch (Exception e) {
									e.printStackTrace();
									handler.sendEmptyMessage(SDK_PAY_NO);
								}
							}
						}).start();
					}else{
						// No dialog is shown on this path, so nothing needs dismissing.
						Toast.makeText(context, R.string.MainSettingBuyWeixinSupport, Toast.LENGTH_SHORT).show();
					}
				}
			}
			
			break;
		case R.id.returnBtn:
			finish();
			break;
		}
	}
	
	private class MyHandler extends Handler{
		public MyHandler(Looper looper){
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Result status "9000" posts ADD_DIAMOND_SUCEESS, "8000" and "6001" each get their own
			// toast, and any other status shows the generic failure toast.
			if(msg.what == SDK_PAY_YES){
				AlipayPayResult payResult = new AlipayPayResult((String) msg.obj);
				String resultStatus = payResult.getResultStatus();
				// TextUtils.equals allows a null status, which then falls through to the generic
				// failure toast.
				if (TextUtils.equals(resultStatus, "9000")) {
					if(number != 0){
						handler.sendEmptyMessage(ADD_DIAMOND_SUCEESS);
					}

				} else {
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(context, R.string.MainSettingBuyPayCalling, Toast.LENGTH_LONG).show();
					} else if(TextUtils.equals(resultStatus, "6001")){
						Toast.makeText(context, R.string.MainSettingBuyPayCancel, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(context, R.string.MainSettingBuyPayNo, Toast.LENGTH_SHORT).show();
					}
				}
			}else if(msg.what == SDK_PAY_NO){
				// Sent when the server rejects either order request or when a worker thread
				// throws.
				Toast.makeText(context, R.string.MainSettingBuyPayNo, Toast.LENGTH_SHORT).show();
			}else if(msg.what == SDK_PAY_WEIXIN){
				try {
					JSONObject jsonObject = (JSONObject) msg.obj;
					
					// Each value is copied from the server's JSON. A missing key throws, and the
					// exception is only logged, so no payment screen opens.
					PayReq request = new PayReq();
					request.appId = jsonObject.getString("appid");
					request.partnerId = jsonObject.getString("partnerid");
					request.prepayId = jsonObject.getString("prepayid");
					request.packageValue = jsonObject.getString("package");
					request.nonceStr = jsonObject.getString("noncestr");
					request.timeStamp=jsonObject.getString("timestamp");
					request.sign=jsonObject.getString("sign");
					// This only starts WeChat payment; success is reported later through
					// broadReceiver.
					wxApi.sendReq(request);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(msg.what == ADD_DIAMOND_SUCEESS){
				//启动刷新个人资料的线程
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The profile is reloaded on a new thread because UserService.getMyself
						// performs a network request, so the UI thread is not blocked.
						new UserService().getMyself(context);
					}
				}).start();
				Toast.makeText(context, R.string.MainSettingBuyPayYes, Toast.LENGTH_LONG).show();	
			}
			// This also dismisses the dialog after the bare message sent just before the Alipay
			// screen opens, because no branch matches its code.
			dialog.dismiss();
		}
	};
	
	/**
	 * A "state" extra of 0 counts as a paid WeChat order and runs the same success step as Alipay.
	 * Any other value is ignored here, and missing extras throw into the catch.
	 */
	private BroadcastReceiver broadReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context ct, Intent intent) {
			try {
				int errCode = intent.getExtras().getInt("state");
				if(errCode == 0){
					handler.sendEmptyMessage(ADD_DIAMOND_SUCEESS);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Unregisters before the activity is torn down, so the receiver registered in onCreate
		// does not outlive the activity.
		unregisterReceiver(broadReceiver);
		super.onDestroy();
	}
}
