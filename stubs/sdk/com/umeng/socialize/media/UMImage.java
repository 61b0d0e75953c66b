// Stand-in for the Umeng social SDK (not available here): a share thumbnail given by url.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	private String url;

	public UMImage(Context context, String url) {
		this.url = url;
	}
}
