/*
 * Full-screen loading dialog whose image runs a frame animation. The animation starts just before
 * the dialog is shown and stops just before it is dismissed. Showing is skipped once the owning
 * Activity is finishing, and dismissing is skipped once it is destroyed.
 */
package com.talneza.molishuwu.weidgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talneza.molishuwu.R;

public class LoadingDialog extends Dialog {

	private AnimationDrawable animationDrawable;
	private Context context;

	public LoadingDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, R.style.loadingDialog);// 自定义样式dialog
		this.context = context;
		setCancelable(cancelable);
		setOnCancelListener(cancelListener);
		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog,
				new LinearLayout(context), false);
		// The image in the loading layout must hold an AnimationDrawable, or this cast fails while
		// the dialog is being built.
		animationDrawable = (AnimationDrawable) ((ImageView) v.findViewById(R.id.img)).getDrawable();
		setContentView(v, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
	}

	public void show() {
		// The context is cast to Activity here, so the dialog must be built with an Activity.
		if(context != null && !((Activity)context).isFinishing()) {
			animationDrawable.start();
			super.show();
		}
	}

	public void dismiss() {
		if(context != null && !((Activity)context).isDestroyed()) {
			animationDrawable.stop();
			super.dismiss();
		}
	}

}
