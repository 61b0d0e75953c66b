// Stand-in for the Umeng social SDK (not available here): the content of a share (title, text, image, link).
package com.umeng.socialize.media;

public class BaseShareContent {
	private String title, shareContent, targetUrl;
	private UMImage shareMedia;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public void setShareMedia(UMImage shareMedia) {
		this.shareMedia = shareMedia;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}
}
