/*
 * Supplies an image URL and optional on-screen bounds to the preview library through
 * IThumbViewInfo.
 */
package com.talneza.molishuwu.model;

import android.graphics.Rect;

import com.previewlibrary.enitity.IThumbViewInfo;

//预览大图用的图片信息
public class FriendInfoPreview implements IThumbViewInfo {

	private String url;
	/**
	 * Null until setBounds runs, and getBounds returns that Rect itself, not a copy.
	 */
	private Rect bounds;

	public FriendInfoPreview(String url) {
		this.url = url;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public Rect getBounds() {
		return bounds;
	}

	public void setBounds(Rect bounds) {
		this.bounds = bounds;
	}
}
