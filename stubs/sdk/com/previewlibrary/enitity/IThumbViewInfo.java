// Stand-in for the ZoomPreviewPicture previewlibrary (not available here): an image that can be previewed.
package com.previewlibrary.enitity;

import android.graphics.Rect;

public interface IThumbViewInfo {
	String getUrl();

	Rect getBounds();
}
