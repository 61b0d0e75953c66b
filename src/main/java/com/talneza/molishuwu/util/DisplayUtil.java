/*
 * Small helpers for screen size, view measurement, unit conversion and device classification, all
 * read from the current resources.
 */
package com.talneza.molishuwu.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;

public class DisplayUtil {

	//屏幕宽高
	public int[] GetDisplayWindow(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return new int[] {dm.widthPixels, dm.heightPixels};
	}

	//控件宽高，每次重新测量
	public int[] GetDisplayView(View view) {
		// UNSPECIFIED asks the view for its preferred size, which can differ from its laid-out
		// size.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
	}

	public int dp2px(Context context, float dp) {
		// Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.75 gives
		// 27.5 + 0.5, which truncates to 28.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public int sp2px(Context context, float sp) {
		// scaledDensity also includes the user's font size setting.
		return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	public boolean isScreenOriatationPortrait(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public boolean isTablet(Context context) {
		// Both the large and the xlarge size classes count as tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
