/*
 * Popup with four share targets. A click dismisses it, builds platform-specific share content from
 * fields set earlier, and posts that content through the social SDK controller. On completion code
 * 200 with a content id set, a background thread posts the content id, tool id and tool count to
 * the reward path. The setters must be called before the user taps, since onClick and the reward
 * thread read the fields then.
 */
package com.talneza.molishuwu.weidgets;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.server.MainService;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.HashMap;
import java.util.Map;

/**
 * 分享弹窗（微信、朋友圈、QQ、QQ空间），分享成功后奖励道具
 */
public class SharePop extends PopupWindow implements View.OnClickListener {

	private Activity activity;
	private UMSocialService mController;
	private String contentID;// 分享的内容id
	private String toolsID;// 奖励的道具id
	private String toolsNum;// 奖励的道具数量
	private String title;
	private String text;
	private UMImage image;
	private String targetUrl;

	public SharePop(Activity activity, UMSocialService mController) {
		super(LayoutInflater.from(activity).inflate(R.layout.share_pop, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.activity = activity;
		this.mController = mController;
		// A background drawable is set so touches outside can dismiss the popup; color 0 keeps it
		// transparent.
		setBackgroundDrawable(new ColorDrawable(0));
		setOutsideTouchable(true);
		// Each item view in share_pop must contain platform_icon and platform_name children.
		initItem(R.id.wechat, R.drawable.umeng_socialize_wechat, R.string.umeng_socialize_text_weixin_key);
		initItem(R.id.wechatCircle, R.drawable.umeng_socialize_wxcircle, R.string.umeng_socialize_text_weixin_circle_key);
		initItem(R.id.qq, R.drawable.umeng_socialize_qq_on, R.string.umeng_socialize_text_qq_key);
		initItem(R.id.qzone, R.drawable.umeng_socialize_qzone_on, R.string.umeng_socialize_text_qq_zone_key);
	}

	private void initItem(int id, int icon, int name) {
		View item = getContentView().findViewById(id);
		((ImageView) item.findViewById(R.id.platform_icon)).setImageResource(icon);
		((TextView) item.findViewById(R.id.platform_name)).setText(name);
		item.setOnClickListener(this);
	}

	public void setContentID(String contentID) {
		this.contentID = contentID;
	}

	public void setToolsID(String toolsID) {
		this.toolsID = toolsID;
	}

	public void setToolsNum(String toolsNum) {
		this.toolsNum = toolsNum;
	}

	public void setShareContent(String title, String text, UMImage image, String targetUrl) {
		this.title = title;
		this.text = text;
		this.image = image;
		this.targetUrl = targetUrl;
	}

	@Override
	public void onClick(View v) {
		dismiss();
		SHARE_MEDIA platform;
		BaseShareContent content;
		// Any id other than the first three falls through to QZone. Only the four items wired by
		// initItem have this listener.
		switch (v.getId()) {
		case R.id.wechat:
			platform = SHARE_MEDIA.WEIXIN;
			content = new WeiXinShareContent();
			break;
		case R.id.wechatCircle:
			platform = SHARE_MEDIA.WEIXIN_CIRCLE;
			content = new CircleShareContent();
			break;
		case R.id.qq:
			platform = SHARE_MEDIA.QQ;
			content = new QQShareContent();
			break;
		default:
			platform = SHARE_MEDIA.QZONE;
			content = new QZoneShareContent();
			break;
		}
		content.setTitle(title);
		content.setShareContent(text);
		content.setShareMedia(image);
		content.setTargetUrl(targetUrl);
		// The content is handed to the controller before postShare is called.
		mController.setShareMedia(content);
		mController.postShare(activity, platform, new SnsPostListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// 分享成功奖励道具
				if (eCode == 200 && contentID != null) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The request runs on its own thread, and failures are only printed.
							try {
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("contentID", contentID);
								map.put("toolsID", toolsID);
								map.put("toolsNum", toolsNum);
								new MainService().post(activity, "/data/moli/addMoliToolsLog", map);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			}
		});
	}
}
