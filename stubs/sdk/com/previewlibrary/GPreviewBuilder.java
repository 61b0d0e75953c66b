// Stand-in for the ZoomPreviewPicture previewlibrary (not available here): opens GPreviewActivity on the chosen image.
package com.previewlibrary;

import java.util.List;

import android.app.Activity;
import android.content.Intent;

import com.previewlibrary.enitity.IThumbViewInfo;

public class GPreviewBuilder {
	public enum IndicatorType {
		Dot, Number
	}

	private Activity activity;
	private List<? extends IThumbViewInfo> data;
	private int currentIndex;

	public static GPreviewBuilder from(Activity activity) {
		GPreviewBuilder builder = new GPreviewBuilder();
		builder.activity = activity;
		return builder;
	}

	public GPreviewBuilder setData(List<? extends IThumbViewInfo> data) {
		this.data = data;
		return this;
	}

	public GPreviewBuilder setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
		return this;
	}

	//只显示选中的一张图，没有指示器
	public GPreviewBuilder setType(IndicatorType type) {
		return this;
	}

	public void start() {
		Intent intent = new Intent(activity, GPreviewActivity.class);
		// Only the current item's url is passed; the library hands over the whole list for
		// swiping.
		intent.putExtra("url", data.get(currentIndex).getUrl());
		activity.startActivity(intent);
	}
}
