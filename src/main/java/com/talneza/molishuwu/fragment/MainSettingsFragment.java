/*
 * Builds the user's account and settings screen. The layout is inflated once in onCreate, its rows
 * are wired to onClick, and onCreateView returns that same view. Each row opens another activity,
 * shows a share popup, opens the store listing, or, for the logout label, asks for confirmation
 * before ending the session on a worker thread. onResume starts background threads that refresh
 * the profile, measure the app folder and fetch subscriptions; they post messages to MyHandler,
 * which updates the views on the creating thread. The userInfo snapshot is shared between those
 * threads and the handler.
 */
package com.talneza.molishuwu.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.activity.FriendActivity;
import com.talneza.molishuwu.activity.GroupActivity;
import com.talneza.molishuwu.activity.IndexActivity;
import com.talneza.molishuwu.activity.MainBookActivity;
import com.talneza.molishuwu.activity.MainHotActivity;
import com.talneza.molishuwu.activity.MainRecordActivity;
import com.talneza.molishuwu.activity.MainSettingAboutActivity;
import com.talneza.molishuwu.activity.MainSettingBuyActivity;
import com.talneza.molishuwu.activity.MainSettingBuyLogActivity;
import com.talneza.molishuwu.activity.MainSettingClearActivity;
import com.talneza.molishuwu.activity.MainSettingCollectActivity;
import com.talneza.molishuwu.activity.MainSettingCouponsActivity;
import com.talneza.molishuwu.activity.MainSettingDiamondActivity;
import com.talneza.molishuwu.activity.MainSettingDurationActivity;
import com.talneza.molishuwu.activity.MainSettingFeedbackActivity;
import com.talneza.molishuwu.activity.MainSettingMoreActivity;
import com.talneza.molishuwu.activity.MainSettingSubscribeActivity;
import com.talneza.molishuwu.activity.MainSettingToolsActivity;
import com.talneza.molishuwu.activity.ModifyActivity;
import com.talneza.molishuwu.activity.SignUpActivity;
import com.talneza.molishuwu.model.UserInfo;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.util.SortUtil;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.molishuwu.weidgets.SharePop;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * This fragment is the click listener for every view registered in onCreate, so each of those ids
 * needs a case in onClick or the click falls into the empty default.
 */
public class MainSettingsFragment extends Fragment implements View.OnClickListener{
	private Context context;
	/**
	 * Bound to the looper of the thread that runs onCreate, so results posted by the worker
	 * threads in onResume change views on that thread.
	 */
	private MyHandler handler;
	private LayoutInflater inflater;
	/**
	 * Inflated once in onCreate and returned unchanged by every onCreateView call, so the
	 * listeners set in onCreate stay attached.
	 */
	private View view;
	private LoadingDialog dialog;
	private LinearLayout diamondLayout;
	private LinearLayout toolsLayout;
	private LinearLayout durationLayout;
	private RelativeLayout accountLayout;
	private RelativeLayout frendLayout;
	private RelativeLayout likeLayout;
	private RelativeLayout buyLayout;
	private RelativeLayout buyLogLayout;
	private RelativeLayout couponsLayout;
	private RelativeLayout subscribeLayout;
	private RelativeLayout groupLayout;
	private RelativeLayout collectLayout;
	private RelativeLayout hotLayout;
	private RelativeLayout readLayout;
	private RelativeLayout recordLayout;
	private RelativeLayout settingsLayout;
	private RelativeLayout aboutLayout;
	private RelativeLayout shareLayout;
	private RelativeLayout rateLayout;
	private RelativeLayout feedbackLayout;
	private RelativeLayout clearLayout;
	private ImageView portraitImg;
	private TextView nickText;
	private TextView diamondText;
	private TextView toolsText;
	private TextView durationText;
	private TextView clearText;
	private TextView logouText;
	/**
	 * Current user snapshot, replaced from ApplicationAttrs in onCreate and again by the refresh
	 * thread in onResume, and read when message 1 is handled; if it is null, message 1 changes
	 * nothing.
	 */
	private UserInfo userInfo = new UserInfo();
	/**
	 * Splits the listen duration, in whole seconds, into the three parts shown in the duration
	 * label.
	 */
	private SortUtil sortUtil = new SortUtil();
	/**
	 * Social service whose config holds the SSO handlers registered in onCreate; the share popup
	 * receives it, and onActivityResult looks up handlers in it by request code.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	/**
	 * Sets no arguments bundle; all state is loaded in onCreate.
	 */
	public static MainSettingsFragment newInstance() {
		
		MainSettingsFragment f = new MainSettingsFragment();
		return f;
    }
	
	/**
	 * All the view work happens here instead of in onCreateView. The method inflates the layout
	 * into a detached view, looks up the rows and labels, and registers this fragment as their
	 * listener. It also registers the sharing and SSO handlers with the social SDK. Finally it
	 * queues message 1, so the header shows the cached user before onResume refreshes it from the
	 * server.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		this.context = this.getActivity();
		this.inflater = LayoutInflater.from(this.context);
		
		this.dialog = new LoadingDialog(this.context, false, null);
		
		// Looper.myLooper() returns the looper of the thread calling onCreate, normally the main
		// thread, which is where MyHandler will later touch the views.
		this.handler = new MyHandler(Looper.myLooper());
		
		// 绑定布局
		view = inflater.inflate(R.layout.activity_main_settings_fragment, new LinearLayout(this.context), false);
		
		// Each id looked up below must exist in the inflated layout with the type it is cast to;
		// otherwise the cast fails, or the later setOnClickListener call fails on null.
		this.diamondLayout = (LinearLayout)view.findViewById(R.id.diamondLayout);
		this.toolsLayout = (LinearLayout)view.findViewById(R.id.toolsLayout);
		this.durationLayout = (LinearLayout)view.findViewById(R.id.durationLayout);
		this.accountLayout = (RelativeLayout)view.findViewById(R.id.accountLayout);
		this.frendLayout = (RelativeLayout)view.findViewById(R.id.frendLayout);
		this.likeLayout = (RelativeLayout)view.findViewById(R.id.likeLayout);
		this.buyLayout = (RelativeLayout)view.findViewById(R.id.buyLayout);
		this.buyLogLayout = (RelativeLayout)view.findViewById(R.id.buyLogLayout);
		this.couponsLayout = (RelativeLayout)view.findViewById(R.id.couponsLayout);
		this.subscribeLayout = (RelativeLayout)view.findViewById(R.id.subscribeLayout);
		this.groupLayout = (RelativeLayout)view.findViewById(R.id.groupLayout);
		this.collectLayout = (RelativeLayout)view.findViewById(R.id.collectLayout);
		this.readLayout = (RelativeLayout)view.findViewById(R.id.readLayout);
		this.recordLayout = (RelativeLayout)view.findViewById(R.id.recordLayout);
		this.hotLayout = (RelativeLayout)view.findViewById(R.id.hotLayout);
		this.settingsLayout = (RelativeLayout)view.findViewById(R.id.settingsLayout);
		
		this.aboutLayout = (RelativeLayout)view.findViewById(R.id.aboutLayout);
		this.shareLayout = (RelativeLayout)view.findViewById(R.id.shareLayout);
		this.rateLayout = (RelativeLayout)view.findViewById(R.id.rateLayout);
		this.feedbackLayout = (RelativeLayout)view.findViewById(R.id.feedbackLayout);
		this.clearLayout = (RelativeLayout)view.findViewById(R.id.clearLayout);
		
		this.portraitImg = (ImageView)view.findViewById(R.id.portraitImg);
		this.nickText = (TextView)view.findViewById(R.id.nickText);
		this.diamondText = (TextView)view.findViewById(R.id.diamondText);
		this.toolsText = (TextView)view.findViewById(R.id.toolsText);
		this.durationText = (TextView)view.findViewById(R.id.durationText);
		this.clearText = (TextView)view.findViewById(R.id.clearText);
		this.logouText = (TextView)view.findViewById(R.id.logouText);
		
		// A view left out of this registration never reaches onClick, even if onClick has a case
		// for its id.
		this.diamondLayout.setOnClickListener(this);
		this.toolsLayout.setOnClickListener(this);
		this.durationLayout.setOnClickListener(this);
		this.frendLayout.setOnClickListener(this); 
		this.likeLayout.setOnClickListener(this); 
		this.buyLayout.setOnClickListener(this);
		this.buyLogLayout.setOnClickListener(this);
		this.couponsLayout.setOnClickListener(this);
		this.subscribeLayout.setOnClickListener(this);
		this.groupLayout.setOnClickListener(this);
		this.collectLayout.setOnClickListener(this);
		this.readLayout.setOnClickListener(this); 
		this.recordLayout.setOnClickListener(this); 
		this.hotLayout.setOnClickListener(this); 
		this.accountLayout.setOnClickListener(this);
		this.settingsLayout.setOnClickListener(this);
		
		this.aboutLayout.setOnClickListener(this);
		this.shareLayout.setOnClickListener(this);
		this.rateLayout.setOnClickListener(this);
		this.feedbackLayout.setOnClickListener(this);
		this.clearLayout.setOnClickListener(this);
		
		// The logout label is a plain TextView, and this listener makes it respond to taps.
		this.logouText.setOnClickListener(this);
		//分享功能相关代码
		String qqId = this.getString(R.string.appQQID);
		// This id and key are shared by the next two SSO handlers.
		String qqKey = this.getString(R.string.appQQKey);
		//添加QQ支持, 并且设置QQ分享内容的target url
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this.getActivity(), qqId, qqKey);
		// Of these handlers, only this one is given the website as its target URL here.
		qqSsoHandler.setTargetUrl(this.getString(R.string.website));
		qqSsoHandler.addToSocialSDK();
		//添加QQ空间SSO授权支持
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this.getActivity(), qqId, qqKey);
		qZoneSsoHandler.addToSocialSDK();
		
		//添加微信支持。
		String weiXinAppId = this.getString(R.string.appWeiXinID);
		// One id/secret pair backs the two handlers below; the second one differs only by
		// setToCircle(true), which registers it as the circle variant of the same platform.
		String weiXinAppSecret = this.getString(R.string.appWeiXinSecret);
		UMWXHandler wxHandler = new UMWXHandler(this.getActivity(), weiXinAppId, weiXinAppSecret);
		wxHandler.addToSocialSDK();
		
		//添加微信朋友圈  
		UMWXHandler wxCircleHandler = new UMWXHandler(this.getActivity(), weiXinAppId, weiXinAppSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
		
		// Reads whatever user ApplicationAttrs holds at this point, before any network call; null
		// is tolerated later by MyHandler.
		this.userInfo = ApplicationAttrs.getInstance().getUserInfo();
		
		//User information initialization
		handler.sendEmptyMessage(1);
	}
	
	/**
	 * Dispatches on the clicked view's id. The variable it is reused by the cases that add extras
	 * or build an ACTION_VIEW intent. A user is treated as a guest when the login type equals
	 * getLoginGuset(): guests are sent to sign-up from the account row and only get a toast from
	 * the friends row.
	 */
	@Override
	public void onClick(View v) {
		Intent it = null;
		switch (v.getId()) {
			case R.id.diamondLayout: {
				this.startActivity(new Intent(this.context, MainSettingDiamondActivity.class));
			} break;
			case R.id.toolsLayout: {
				this.startActivity(new Intent(this.context, MainSettingToolsActivity.class));
			} break;
			case R.id.durationLayout: {
				this.startActivity(new Intent(this.context, MainSettingDurationActivity.class));
			} break;
			case R.id.accountLayout: {
				if (ApplicationAttrs.getInstance().getLoginType() == ApplicationAttrs.getInstance().getLoginGuset()) {
					this.startActivity(new Intent(this.context, SignUpActivity.class));
				} else {
					this.startActivity(new Intent(this.context, ModifyActivity.class));
				}
			} break;
			case R.id.frendLayout: {
				if (ApplicationAttrs.getInstance().getLoginType() == ApplicationAttrs.getInstance().getLoginGuset()) {
					Toast.makeText(this.context, R.string.toastLogin, Toast.LENGTH_SHORT).show();
				} else {
					this.startActivity(new Intent(this.context, FriendActivity.class));
				}
			} break;
			case R.id.likeLayout: {
				// The same activity serves likes and reading history and is told apart only by the
				// title and url extras.
				it = new Intent(this.context, MainBookActivity.class);
				it.putExtra("title", this.getString(R.string.MainSettingLike));
				it.putExtra("url", "/data/moli/getUserMoliLike");
				this.startActivity(it);
			} break;
			case R.id.buyLayout: {
				this.startActivity(new Intent(this.context, MainSettingBuyActivity.class));
			} break;
			case R.id.couponsLayout: {
				this.startActivity(new Intent(this.context, MainSettingCouponsActivity.class));
			} break;
			case R.id.buyLogLayout: {
				this.startActivity(new Intent(this.context, MainSettingBuyLogActivity.class));
			} break;
			case R.id.subscribeLayout: {
				this.startActivity(new Intent(this.context, MainSettingSubscribeActivity.class));
			} break;
			case R.id.groupLayout: {
				this.startActivity(new Intent(this.context, GroupActivity.class));
			} break;
			case R.id.collectLayout: {
				// Collections use their own activity, but it receives the same title and url extra
				// pair.
				it = new Intent(this.context, MainSettingCollectActivity.class);
				it.putExtra("title", this.getString(R.string.MainSettingCollect));
				it.putExtra("url", "/data/moli/getUserMoliCollect");
				this.startActivity(it);
			} break;
			case R.id.readLayout: {
				it = new Intent(this.context, MainBookActivity.class);
				it.putExtra("title", this.getString(R.string.MainSettingRead));
				it.putExtra("url", "/data/moli/getUserMoliRead");
				this.startActivity(it);
			} break;
			case R.id.recordLayout: {
				this.startActivity(new Intent(this.context, MainRecordActivity.class));
			} break;
			case R.id.hotLayout: {
				this.startActivity(new Intent(this.context, MainHotActivity.class));
			} break;
			case R.id.settingsLayout: {
				this.startActivity(new Intent(this.context, MainSettingMoreActivity.class));
			} break;
			case R.id.shareLayout: {
				UMImage image = new UMImage(this.context, "http://www.company.example/themes/images/logo_72x72.png");
				
				//商品id
				String contentID = "00000000000000000000";
				//工具id
				String toolsID = "00000000000000000010";
				//工具数量
				String toolsNum = "20";
				// The popup gets the fixed content id, tools id and tools count strings, then the
				// app name, share text, image and website link, and opens at the bottom of the
				// activity's decor view.
				SharePop sharePop = new SharePop(this.getActivity(), mController);
				sharePop.setContentID(contentID);
				sharePop.setToolsID(toolsID);
				sharePop.setToolsNum(toolsNum);
				sharePop.setShareContent(this.getString(R.string.appName), this.getString(R.string.MainSettingShareContent), image, this.getString(R.string.website));
				sharePop.showAtLocation(this.getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			} break;
			case R.id.rateLayout: {
				Uri uri = Uri.parse("market://details?id=" + this.context.getPackageName());
				it= new Intent(Intent.ACTION_VIEW, uri);
				this.startActivity(it);
			} break;
			case R.id.feedbackLayout: {
				this.startActivity(new Intent(this.context, MainSettingFeedbackActivity.class));
			} break;
			case R.id.aboutLayout: {
				this.startActivity(new Intent(this.context, MainSettingAboutActivity.class));
			} break;
			case R.id.clearLayout: {
				this.startActivity(new Intent(this.context, MainSettingClearActivity.class));
			} break;
			case R.id.logouText: {
				// The dialog's custom layout is set on its window after show(), and the title, OK
				// and cancel views are then looked up in that window. A tap outside the dialog
				// dismisses it like the cancel button.
				final AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.show();
				Window window = alertDialog.getWindow();
				window.setContentView(R.layout.alert_dialog);
				
				TextView titleText = (TextView)window.findViewById(R.id.titleText);
				titleText.setText(R.string.MainSettingLogoutTitle);
				
				Button okBtn = (Button)window.findViewById(R.id.okBtn);
				okBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Shows the loading dialog, then runs the logout on a worker thread so the
						// network call stays off this thread; the confirmation dialog is dismissed
						// right away while that work continues.
						dialog.show();
						new Thread(new Runnable(){
							@Override
							public void run() {
								try {
									// A failed exit request is only logged, and the local logout
									// below still runs.
									new MainService().post(context, "/data/exit", null);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								// Clears the stored password and sets loginType to -1 in the
								// UserInfo preferences; commit() writes synchronously, which
								// blocks only this worker thread.
								SharedPreferences.Editor editor = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
								editor.putString("password", null);
								editor.putInt("loginType", -1);
								editor.commit();
								
								startActivity(new Intent(context, IndexActivity.class));
								
								// Global app state is reset only after the index screen has been
								// started.
								ApplicationAttrs.getInstance().resetApp();
							}       
					    }).start();
						alertDialog.dismiss();
					}
				});
				
				Button noBtn = (Button)window.findViewById(R.id.noBtn);
				noBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						alertDialog.dismiss();
					}
				});
			} break;
			default: break;
		}
	}
	
	/**
	 * Each resume starts two independent threads. Their messages may arrive in any order, and each
	 * message type updates different views.
	 */
	@Override
	public void onResume() {
		super.onResume();
		new Thread(new Runnable(){
			@Override
			public void run() {
				// getMyself is followed by a fresh read from ApplicationAttrs, so the message 1
				// sent next redraws the header from that newly read snapshot.
				new UserService().getMyself(context);
				userInfo = ApplicationAttrs.getInstance().getUserInfo();
				//User information initialization
				handler.sendEmptyMessage(1);
				// Message 0 carries the formatted size of the app directory under external
				// storage, as measured by the clear screen's getDirSize; for example, 1536 bytes
				// is shown as roughly 1.5 KB.
				handler.sendMessage(handler.obtainMessage(0, Formatter.formatFileSize(context, MainSettingClearActivity.getDirSize(new File(Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory))))));
			}
		}).start();
		
		//subscribe
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Map<String, Object> requestMap = new HashMap<String, Object>();
					// Sends the current user's id as friendID. The list is read from the msg field
					// of the response JSON and parsed into UserInfo objects.
					requestMap.put("friendID", ApplicationAttrs.getInstance().getUserInfo().getId());
					String resultMsg = new MainService().post(context, "/data/moli/getUserSubscribeDataList", requestMap);
					JsonToModelList jtml = new JsonToModelList();
					JSONObject jso = new JSONObject(resultMsg);
					List<UserInfo> mList = jtml.analyze(jso.getString("msg"), UserInfo.class);
					if(handler != null){
						Message msg = new Message();
						msg.what = 2;
						msg.obj = mList;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
		}).start();
	}

	/**
	 * Returns the view built in onCreate; the inflater, container and saved state passed in are
	 * ignored.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        return view;
    }
	
	/**
	 * Passes results coming back from SSO login screens to the handler registered for that request
	 * code; a request code with no registered handler is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Applies the results on the looper it was built with. Message 0 puts obj into the cache size
	 * label. Message 1 redraws the user header from userInfo. Message 2 shows the subscribe row
	 * when the list in obj is not empty. Any other message does nothing.
	 */
	private class MyHandler extends Handler{
		public MyHandler(Looper looper){
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if(msg.what == 0){
				clearText.setText(msg.obj.toString());
			} else if(msg.what == 1){
				if(userInfo != null){
					// Guests get the placeholder portrait and a label built from the guest string
					// plus their id. Signed-in users get the portrait loaded by UserService, their
					// nickname and the count from the first tools entry.
					if (ApplicationAttrs.getInstance().getLoginType() == ApplicationAttrs.getInstance().getLoginGuset()) {
						portraitImg.setImageResource(R.drawable.none);
						nickText.setText(context.getString(R.string.MainSettingGuest) + ": " + userInfo.getId());
					} else {
						new UserService().getPortrait(context, portraitImg);
						nickText.setText(userInfo.getNickname());
						toolsText.setText(userInfo.getToolsCountList().get(0).getToolsCount() + "");
					}
					diamondText.setText(userInfo.getMoliDiamod() + "");
					// The listen duration is divided by 1000 before it is split, so 3725000
					// becomes 3725 whole seconds; secondToHMS then returns the three parts joined
					// here with colons.
					String[] timeArr = sortUtil.secondToHMS(userInfo.getListenDuration() / 1000);
					durationText.setText(timeArr[0] + ":" + timeArr[1] + ":" + timeArr[2]);
				}
			} else if(msg.what == 2){
				@SuppressWarnings("unchecked")
				List<UserInfo> mList = (List<UserInfo>)msg.obj;
				// An empty list leaves the row as it is: this code can show the row but never
				// hides it.
				if(mList.size() > 0){
					subscribeLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
