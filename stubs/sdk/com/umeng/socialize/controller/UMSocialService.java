// Stand-in for the Umeng social SDK (not available here): the share and sign-in service, implemented in UMServiceFactory.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;
import com.umeng.socialize.media.BaseShareContent;

public interface UMSocialService {
	SocializeConfig getConfig();

	void setShareMedia(BaseShareContent media);

	void postShare(Context context, SHARE_MEDIA platform, SnsPostListener listener);

	//第三方授权，成功时value里有"uid"
	void doOauthVerify(Context context, SHARE_MEDIA platform, UMAuthListener listener);

	//授权后取用户资料，status为200时info有效
	void getPlatformInfo(Context context, SHARE_MEDIA platform, UMDataListener listener);
}
