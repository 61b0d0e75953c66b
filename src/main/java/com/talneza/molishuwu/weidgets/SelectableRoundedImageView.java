/*
 * ImageView that clips its drawing to a path, either an oval or a rectangle with separate corner
 * radii. It then strokes a border along the same path while the clip is still active. Radii come
 * from attributes or setCornerRadiiDP, and the path is rebuilt from the current size on every
 * draw.
 */
package com.talneza.molishuwu.weidgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talneza.molishuwu.R;

/**
 * 可分别设置四个圆角的ImageView
 */
public class SelectableRoundedImageView extends ImageView {

	/**
	 * Each corner takes two equal entries, an x and a y radius, as Path.addRoundRect expects.
	 */
	private float[] radii = new float[8];// 左上、右上、右下、左下
	private boolean isOval;
	private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path path = new Path();
	private RectF rect = new RectF();

	public SelectableRoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SelectableRoundedImageView);
		setCornerRadii(a.getDimension(R.styleable.SelectableRoundedImageView_sriv_left_top_corner_radius, 0),
				a.getDimension(R.styleable.SelectableRoundedImageView_sriv_right_top_corner_radius, 0),
				a.getDimension(R.styleable.SelectableRoundedImageView_sriv_left_bottom_corner_radius, 0),
				a.getDimension(R.styleable.SelectableRoundedImageView_sriv_right_bottom_corner_radius, 0));
		// 边框画一半在外面被裁掉，所以宽度加倍
		borderPaint.setStrokeWidth(2 * a.getDimension(R.styleable.SelectableRoundedImageView_sriv_border_width, 0));
		borderPaint.setColor(a.getColor(R.styleable.SelectableRoundedImageView_sriv_border_color, Color.BLACK));
		borderPaint.setStyle(Paint.Style.STROKE);
		isOval = a.getBoolean(R.styleable.SelectableRoundedImageView_sriv_oval, false);
		a.recycle();
	}

	/**
	 * The parameter order (leftBottom before rightBottom) differs from the array order, which puts
	 * bottom-right before bottom-left.
	 */
	private void setCornerRadii(float leftTop, float rightTop, float leftBottom, float rightBottom) {
		radii = new float[] { leftTop, leftTop, rightTop, rightTop, rightBottom, rightBottom, leftBottom, leftBottom };
		invalidate();
	}

	public void setCornerRadiiDP(float leftTop, float rightTop, float leftBottom, float rightBottom) {
		float density = getResources().getDisplayMetrics().density;
		// Converts dp to px by screen density; 8dp at density 2 becomes 16px.
		setCornerRadii(leftTop * density, rightTop * density, leftBottom * density, rightBottom * density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		path.reset();
		rect.set(0, 0, getWidth(), getHeight());
		// In oval mode the corner radii are ignored entirely.
		if (isOval) {
			path.addOval(rect, Path.Direction.CW);
		} else {
			path.addRoundRect(rect, radii, Path.Direction.CW);
		}
		// save and restore keep the clip from affecting later drawing on this canvas.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		// A border width of zero, the default, skips the stroke.
		if (borderPaint.getStrokeWidth() > 0) {
			canvas.drawPath(path, borderPaint);
		}
		canvas.restore();
	}
}
