/*
 * Shows a web page in a WebviewFragment, with the title bar set from the "title" extra and a share
 * action. The fragment gets the "url" extra and the "requestExtraMap" bundle. onCreate also
 * registers QQ, QZone, WeChat and WeChat moments handlers with the Umeng social SDK. The share
 * icon opens a SharePop filled with the current page's title and URL. Both the title-bar back
 * button and the hardware back key step back through web history before closing. onActivityResult
 * passes SSO login results to the handler that matches the request code.
 */
package com.talneza.molishuwu.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.fragment.WebviewFragment;
import com.talneza.molishuwu.weidgets.SharePop;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

@SuppressLint("SetJavaScriptEnabled")
public class WebviewActivity extends BaseActivityFragment implements View.OnClickListener {
	private Context context;
	private ImageView otherImg;
	private FragmentManager fm;
	private WebviewFragment webviewFragment;
	/**
	 * The same controller is given to SharePop and queried in onActivityResult, so share actions
	 * and SSO callbacks go through one configuration.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_fragment);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);
		
		context = this;
		((TextView) findViewById(R.id.titleText)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.returnBtn).setOnClickListener(this);
		otherImg = (ImageView) findViewById(R.id.otherImg);
		otherImg.setImageResource(R.drawable.icon_share);
		otherImg.setOnClickListener(this);
		
		webviewFragment = WebviewFragment.newInstance(getIntent().getStringExtra("url"),getIntent().getBundleExtra("requestExtraMap"));
		fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The page is shown inside contentLayout; later calls reach the WebView through the
		// fragment's getWebView.
		ft.add(R.id.contentLayout, webviewFragment);
		ft.commit();
		
		// 添加QQ支持
		String appId = getString(R.string.appQQID);
		String appKey = getString(R.string.appQQKey);
		// QQ and QZone use the same app ID and key; only the QQ handler gets a target URL.
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, appId,appKey);
		qqSsoHandler.setTargetUrl(getString(R.string.website));
		qqSsoHandler.addToSocialSDK();

		// 添加QZone平台
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this,appId, appKey);
		qZoneSsoHandler.addToSocialSDK();
		
		// 微信的appId和appSecret
		String appId1 = getString(R.string.appWeiXinID);
		String appSecret = getString(R.string.appWeiXinSecret);
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(this,appId1, appSecret);
		wxHandler.addToSocialSDK();
		
		// A second WeChat handler with setToCircle(true) is needed to offer moments sharing
		// alongside chat sharing.
		UMWXHandler wxCircleHandler = new UMWXHandler(this,appId1, appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBtn:
			// Steps back through the page history first and closes the activity only when no
			// history is left.
			if(webviewFragment.getWebView().canGoBack()){
				webviewFragment.getWebView().goBack();
			}else{
				finish();
			}
			break;
		case R.id.otherImg:
			//设置分享图片, 参数2为图片的url地址
			UMImage image = new UMImage(context, "http://www.shareapp.example/themes/images/logo_72x72.png");
			SharePop sharePop = new SharePop(this,mController);
			// Title and URL are read at tap time, so the share reflects the page currently shown,
			// not the one first loaded.
			sharePop.setShareContent(getString(R.string.appName), webviewFragment.getWebView().getTitle(), image, webviewFragment.getWebView().getUrl());
			sharePop.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed only when web history exists; otherwise the default handling
		// closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webviewFragment.getWebView().canGoBack()) {
			webviewFragment.getWebView().goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	

	/**
	 * 将SSO授权结果交给对应的处理器
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Returns null for request codes that belong to no registered SSO handler, and those
	    // results are ignored.
	    UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
	    if(ssoHandler != null){
	       ssoHandler.authorizeCallBack(requestCode, resultCode, data);
	    }
	}
	
	@Override
	protected void onDestroy() {
		context = null;
		fm = null;
		mController = null;
		// The view tree is swapped for an empty layout before the references are cleared and
		// super.onDestroy runs.
		setContentView(R.layout.view_null);
		otherImg = null;
		webviewFragment = null;
		super.onDestroy();
	}
}
