/*
 * Image-based on/off switch. The bottom image is drawn only where the mask has pixels, using
 * SRC_IN layering, and the frame and button are drawn on top. The button sits left when off and
 * right when on. A tap toggles the switch; a drag moves the button with the finger, and on release
 * the switch takes whichever side the button is past the midpoint of.
 */
package com.talneza.molishuwu.weidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import com.talneza.molishuwu.R;

/**
 * 图片开关：遮罩内滑动底图，按钮随之移动，开在右边
 */
public class SwitchButton extends CompoundButton {

	/**
	 * All five images are loaded once. The view's natural size is the frame's intrinsic size.
	 */
	private Drawable bottom, btnPressed, btnUnpressed, frame, mask;
	private Paint srcInPaint = new Paint();
	private float downX;
	private float btnPos;// 拖动时按钮左边位置
	private boolean dragging;

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		bottom = context.getResources().getDrawable(R.drawable.switch_button_bottom);
		btnPressed = context.getResources().getDrawable(R.drawable.switch_button_btn_pressed);
		btnUnpressed = context.getResources().getDrawable(R.drawable.switch_button_btn_unpressed);
		frame = context.getResources().getDrawable(R.drawable.switch_button_frame);
		mask = context.getResources().getDrawable(R.drawable.switch_button_mask);
		srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(frame.getIntrinsicWidth(), widthMeasureSpec),
				resolveSize(frame.getIntrinsicHeight(), heightMeasureSpec));
	}

	// 按钮宽度按边框比例缩放
	private int btnWidth() {
		// For example, a 40px button in a 100px frame drawn 200px wide becomes 80px.
		return btnUnpressed.getIntrinsicWidth() * getWidth() / frame.getIntrinsicWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight(), bw = btnWidth();
		// pos is the button's left edge, from 0 when off to w - bw when on.
		int pos = dragging ? (int) btnPos : (isChecked() ? w - bw : 0);
		// The outer layer receives the mask. The inner layer is combined with SRC_IN on restore,
		// so it keeps the bottom image only where the mask has pixels.
		int sc = canvas.saveLayer(0, 0, w, h, null);
		mask.setBounds(0, 0, w, h);
		mask.draw(canvas);
		canvas.saveLayer(0, 0, w, h, srcInPaint);
		// The bottom image is 2w - bw wide and slides with the button. With w 200 and bw 80, it
		// spans -120..200 when off (pos 0) and 0..320 when on (pos 120).
		bottom.setBounds(pos - w + bw, 0, pos + w, h);
		bottom.draw(canvas);
		// Restoring to sc merges both layers, so the frame and button below are drawn unmasked on
		// top.
		canvas.restoreToCount(sc);
		frame.setBounds(0, 0, w, h);
		frame.draw(canvas);
		Drawable btn = isPressed() ? btnPressed : btnUnpressed;
		btn.setBounds(pos, 0, pos + bw, h);
		btn.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int max = getWidth() - btnWidth();
		// dx is measured from the last down point, so it is only meaningful for MOVE and UP after
		// a DOWN.
		float dx = event.getX() - downX;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			btnPos = isChecked() ? max : 0;
			setPressed(true);
			break;
		case MotionEvent.ACTION_MOVE:
			dragging = true;
			// The drag starts from the side matching the current state and is clamped to 0..max.
			btnPos = Math.max(0, Math.min(max, (isChecked() ? max : 0) + dx));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			setPressed(false);
			dragging = false;
			// Movement under the touch slop counts as a tap, and CompoundButton's performClick
			// toggles the state.
			if (Math.abs(dx) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				performClick();// 点击切换
			} else {
				// For example, with max 120 a release at 70 turns the switch on and a release at
				// 50 turns it off.
				setChecked(btnPos > max / 2f);// 拖过一半切换
			}
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			dragging = false;
			invalidate();
			break;
		}
		// Consumes every event so the rest of the gesture keeps arriving here.
		return true;
	}
}
