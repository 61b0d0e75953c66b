/*
 * ImageView that draws a centered text label over itself. The label is the string resource whose
 * name equals the entry name of the image or background resource set most recently. Nothing is
 * drawn when no such string exists. The lookup runs at construction from android:src, then again
 * on each setImageResource or setBackgroundResource.
 */
package com.talneza.molishuwu.weidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 只靠图片显示的按钮：在图片上写出它的字，字取 strings.xml 里与图片（或背景）同名的一条
 */
public class WordImageView extends ImageView {

	private String word;
	private Paint paint;

	public WordImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.parseColor("#333333"));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		// Only android:src given as a resource reference is read here; a background set in XML is
		// not looked up.
		setWord(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0));
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		setWord(resId);
	}

	@Override
	public void setBackgroundResource(int resId) {
		super.setBackgroundResource(resId);
		setWord(resId);
	}

	private void setWord(int resId) {
		// getIdentifier returns 0 when no string of that name exists, which leaves word null.
		int wordId = resId == 0 ? 0 : getResources().getIdentifier(getResources().getResourceEntryName(resId), "string", getContext().getPackageName());
		word = wordId == 0 ? null : getResources().getString(wordId);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (word != null) {
			// Offsetting the baseline by minus half of (ascent + descent) puts the glyphs'
			// vertical middle at the view's center.
			canvas.drawText(word, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2, paint);
		}
	}
}
