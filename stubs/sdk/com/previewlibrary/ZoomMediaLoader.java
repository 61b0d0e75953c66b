// Stand-in for the ZoomPreviewPicture previewlibrary (not available here): holds the image loader the preview uses.
package com.previewlibrary;

import com.previewlibrary.loader.TestImageLoader;

public class ZoomMediaLoader {
	private static final ZoomMediaLoader instance = new ZoomMediaLoader();
	private TestImageLoader loader;

	public static ZoomMediaLoader getInstance() {
		return instance;
	}

	public void init(TestImageLoader loader) {
		this.loader = loader;
	}

	public TestImageLoader getLoader() {
		return loader;
	}
}
