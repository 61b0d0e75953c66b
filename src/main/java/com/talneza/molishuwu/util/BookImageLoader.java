/*
 * Loads a picture-book page from a file, scales it to the screen and sizes the ImageView to match.
 * displayImage reads the image bounds first, picks a scale from orientation and page type, and
 * decodes a power-of-two downsampled bitmap. It then swaps that bitmap into the view and recycles
 * the previous one. display holds {width, height}, and isPortrait should be set before
 * displayImage.
 */
package com.talneza.molishuwu.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 绘本页面图片加载：按屏幕、横竖屏和页面类型缩放
 * type 1：宽页（竖屏横滑），2：长页（横屏竖滑），3：居中
 */
public class BookImageLoader {
	private int[] display;
	private ImageView imageView;
	private int type;
	private boolean isPortrait;
	private Bitmap bitmap;

	public interface ImageLoadingBookListener {
		void onLoadingComplete();
	}

	public BookImageLoader(Context context, int[] display, ImageView imageView, int type) {
		this.display = display;
		this.imageView = imageView;
		this.type = type;
	}

	public void setDisplay(int[] display) {
		this.display = display;
	}

	public void setPortrait(boolean isPortrait) {
		this.isPortrait = isPortrait;
	}

	public void displayImage(String path, ImageLoadingBookListener listener) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A file that is not a readable image gives no bounds, so the method returns without
		// touching the view or calling the listener.
		if (options.outWidth <= 0) {
			return;
		}
		float scale;
		// isPortrait stays false until setPortrait is called.
		if (isPortrait && type == 1) {
			//横滑：高度铺满屏幕
			scale = (float) display[1] / options.outHeight;
		} else if (!isPortrait && type == 2) {
			//竖滑：宽度铺满屏幕
			scale = (float) display[0] / options.outWidth;
		} else {
			//整页显示在屏幕内
			scale = Math.min((float) display[0] / options.outWidth, (float) display[1] / options.outHeight);
		}
		// Example: a 2000x1000 page on a 1080x1920 portrait screen with type 1 gives scale
		// 1920/1000 = 1.92, so 3840x1920.
		int width = (int) (options.outWidth * scale);
		int height = (int) (options.outHeight * scale);
		//按需要的大小采样，节省内存
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Doubles the sample size while the halved width still reaches the target. For a target of
		// 400 from 2000 wide: 2 gives 1000 and 4 gives 500, but 8 would give 250, so the size
		// stops at 4.
		while (options.outWidth / (options.inSampleSize * 2) >= width) {
			options.inSampleSize *= 2;
		}
		// The old bitmap is recycled only after the view shows the new one, so the view never
		// draws a recycled bitmap.
		Bitmap old = bitmap;
		bitmap = BitmapFactory.decodeFile(path, options);
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.width = width;
		params.height = height;
		imageView.setLayoutParams(params);
		imageView.setImageBitmap(bitmap);
		if (old != null) {
			old.recycle();
		}
		listener.onLoadingComplete();
	}

	public void clearMemoryCache() {
		// The view is cleared before recycling for the same reason.
		imageView.setImageBitmap(null);
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
