/*
 * Circular progress view. onDraw draws a full ring, then an optional centered bold percentage,
 * then an arc from 12 o'clock sweeping progress/max of 360 degrees. The arc is a stroked ring
 * segment or a filled pie depending on style. setProgress clamps to max and uses postInvalidate,
 * so it can run off the UI thread. The accessors share the object's lock.
 */
package com.talneza.molishuwu.weidgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.talneza.molishuwu.R;

/**
 * 圆形进度条
 */
public class RoundProgressBar extends View {
	/**
	 * Values of the stroke_style attribute. STROKE draws a ring arc with text; FILL draws a pie
	 * sector and no text.
	 */
	public static final int STROKE = 0;
	public static final int FILL = 1;

	private Paint paint = new Paint();
	private RectF oval = new RectF();
	private int roundColor;// 圆环颜色
	private int roundProgressColor;// 进度颜色
	private int textColor;
	private float textSize;
	private float roundWidth;// 圆环宽度
	private long max;
	private long progress;
	private boolean textIsDisplayable;// 是否显示百分比
	private int style;// 空心或实心

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.RED);
		roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
		textColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.GREEN);
		textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 15);
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		textIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		style = a.getInt(R.styleable.RoundProgressBar_stroke_style, STROKE);
		a.recycle();
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 外圆环
		float centre = getWidth() / 2f;
		// The radius is inset by half the stroke so the ring's outer edge touches the bounds. For
		// example, width 100 and roundWidth 10 give centre 50 and radius 45.
		float radius = centre - roundWidth / 2;
		paint.setColor(roundColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		canvas.drawCircle(centre, centre, radius, paint);

		// 百分比
		int percent = (int) (100f * progress / max);
		if (textIsDisplayable && percent != 0 && style == STROKE) {
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			// Putting the baseline at centre plus half the text size roughly centers the text
			// vertically.
			canvas.drawText(percent + "%", centre - paint.measureText(percent + "%") / 2, centre + textSize / 2, paint);
		}

		// 进度
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundProgressColor);
		paint.setStyle(style == STROKE ? Paint.Style.STROKE : Paint.Style.FILL_AND_STROKE);
		oval.set(centre - radius, centre - radius, centre + radius, centre + radius);
		if (progress != 0) {
			// Start angle -90 is 12 o'clock, and progress 25 of 100 sweeps 90 degrees clockwise.
			// useCenter is true only in FILL mode, which turns the arc into a pie slice.
			canvas.drawArc(oval, -90, 360f * progress / max, style == FILL, paint);
		}
	}

	public synchronized long getMax() {
		return max;
	}

	/**
	 * Neither clamps the current progress nor redraws.
	 */
	public synchronized void setMax(int max) {
		this.max = max;
	}

	public synchronized long getProgress() {
		return progress;
	}

	// 可在子线程调用
	public synchronized void setProgress(long progress) {
		// Values above max are clamped; negative values are kept as given.
		this.progress = progress > max ? max : progress;
		postInvalidate();
	}
}
