/*
 * Lets the user draw with a finger: touches build a Path that is drawn live, and each finished
 * stroke is painted into an off-screen bitmap the size of the display. onDraw draws that bitmap
 * first and the unfinished path over it, so finished strokes persist across redraws. save writes
 * the bitmap as a JPEG, reset swaps in a blank one, and onDestroy recycles it and clears the
 * field. The context must be an Activity, because the display size is read through its window
 * manager.
 */
package com.talneza.molishuwu.weidgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class StrokeView extends View {
	// 声明路径
	private Path path;
	private float preX;// 声明上一个位置的x
	private float preY;// 声明上一个位置的y
	private Bitmap cacheBitmap;// 缓存图片
	private Canvas cacheCanvas;// 创建画布
	private Paint paint, bmpPaint;
	private DisplayMetrics metric;

	public StrokeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public StrokeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public StrokeView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		metric = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metric);
		// Sized to the full display rather than to the view; save writes this whole bitmap.
		cacheBitmap = Bitmap.createBitmap(metric.widthPixels,
				metric.heightPixels, Bitmap.Config.ARGB_8888);// 创建一个一像素为单位的指定宽度高度的图片
		cacheCanvas = new Canvas(cacheBitmap);// 创建一个画布，并在此画布上绘制一个图片cacheBitmap
		bmpPaint = new Paint();// 创建一个笔刷
		// 设置画笔
		paint = new Paint();
		// getPaint exposes this object, so changes made through it apply to the live path and to
		// strokes finished later.
		paint.setStrokeWidth(18);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setDither(true);
		path = new Path();
	}

	/**
	 * 保存Bitmap到文件
	 */
	public boolean save() {
		// Returns true once the file is written and false on any exception.
		try {

			// 创建保存目录
			File storeDirectory = new File(Environment
					.getExternalStorageDirectory() + "/111111111111/");
			if (!storeDirectory.exists())
				storeDirectory.mkdirs();
			// Naming by current milliseconds keeps successive saves from overwriting each other
			// unless made within the same millisecond.
			File myCaptureFile = new File(storeDirectory, System
					.currentTimeMillis() + ".jpg");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			cacheBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			int options = 100;
			// Quality drops by 4 while the JPEG is over 150 KB: 100, 96, 92 and so on down to 4 at
			// the lowest; if quality 4 is still too large, that output is written anyway.
			while (baos.toByteArray().length / 1024.0f > 150 && options > 4) {
				options -= 4;
				baos.reset();
				if (options <= 0)
					break;
				cacheBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
			}
			try (OutputStream outStream = new FileOutputStream(myCaptureFile)) {
				baos.writeTo(outStream);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// 重置
	public void reset() {
		// 重新设置画布，相当于清空画布
		path = new Path();
		// A new blank bitmap and canvas replace the old ones, which clears all finished strokes.
		cacheBitmap = Bitmap.createBitmap(metric.widthPixels,
				metric.heightPixels, Bitmap.Config.ARGB_8888);// 创建一个一像素为单位的指定宽度高度的图片
		cacheCanvas = new Canvas(cacheBitmap);// 创建一个画布，并在此画布上绘制一个图片cacheBitmap
		invalidate();
	}

	/**
	 * DOWN starts a subpath; MOVE adds a quadratic curve with the previous touch as control point
	 * and the current one as end point; UP paints the path into the cached bitmap and empties it.
	 * Returning true keeps the gesture's later events coming here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 触发点的当前位置座标x，y
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:// 触屏开始
			path.moveTo(x, y);// 移动到当点点触屏的位置
			// 记录当前位置座标
			preX = x;
			preY = y;
			break;
		case MotionEvent.ACTION_MOVE:// 触屏后移动
			path.quadTo(preX, preY, x, y);// 移动的轨迹为曲线
			preX = x;
			preY = y;
			break;
		case MotionEvent.ACTION_UP:// 停笔
			cacheCanvas.drawPath(path, paint);// 绘制路径
			path.reset();// 清空path里面的路径内容。
			break;
		}
		// Redraws after every event so the live path follows the finger.
		invalidate();// 这里并不是直接绘制，而是告诉控件该重新绘制了，然后控件就调用自身的onDraw方法进行绘制
		// Called on every touch event, not only on a tap.
		performClick();
		return true;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// 在当前画布上绘制位图cacheBitmap
		canvas.drawBitmap(cacheBitmap, 0, 0, bmpPaint);
		// 绘制路径
		canvas.drawPath(path, paint);
	}

	/**
	 * Recycling frees the pixel memory, and clearing the field stops the recycled bitmap from
	 * being reused.
	 */
	public void onDestroy() {
		if (cacheBitmap != null) {
			cacheBitmap.recycle();
			cacheBitmap = null;
		}
		System.gc();
	}

	public Paint getPaint() {
		return paint;
	}

}
