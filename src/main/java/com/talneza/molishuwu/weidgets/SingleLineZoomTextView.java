/*
 * Single-line TextView that shrinks its font until the text fits the width between its paddings.
 * The size never goes above the one it had at construction, and the text is refitted whenever the
 * text or the view size changes.
 */
package com.talneza.molishuwu.weidgets;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 单行显示，文字过长时缩小字号
 */
public class SingleLineZoomTextView extends TextView {

	private float maxTextSize;// 布局里设置的字号

	public SingleLineZoomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
		setSingleLine();
	}

	private void refitText(int width) {
		float available = width - getPaddingLeft() - getPaddingRight();
		if (available <= 0) {
			return;
		}
		// Measures on a copy so the trial sizes don't touch the view's own paint.
		Paint paint = new Paint(getPaint());
		float size = maxTextSize;
		paint.setTextSize(size);
		// Steps down 1px at a time and stops at 1px. For example, text 130px wide at 40px in 100px
		// of space ends at about 30px.
		while (size > 1 && paint.measureText(getText().toString()) > available) {
			size--;
			paint.setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// getWidth is 0 before layout, so early calls return at the available-space check and
		// onSizeChanged does the first fit.
		refitText(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		refitText(w);
	}
}
