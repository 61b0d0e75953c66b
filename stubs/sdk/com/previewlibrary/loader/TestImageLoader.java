// Stand-in for the ZoomPreviewPicture previewlibrary's demo loader (not available here): loads preview images with universal-image-loader.
package com.previewlibrary.loader;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class TestImageLoader {
	public void displayImage(String url, ImageView imageView) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(imageView.getContext()));
		}
		imageLoader.displayImage(url, imageView);
	}
}
