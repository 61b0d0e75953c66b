/*
 * TextView for words that float over a page. setRandomColor picks a random hue at full saturation
 * and brightness from a Random shared by all instances.
 */
package com.talneza.molishuwu.weidgets;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import java.util.Random;

/**
 * 绘本页面上飘出的单词
 */
public class ShowTextView extends TextView {

	private static Random random = new Random();

	public ShowTextView(Context context) {
		super(context);
	}

	// 随机一种鲜艳的颜色
	public void setRandomColor() {
		// Hue is 0..359 with saturation and value 1; for example, 120 gives pure green.
		setTextColor(Color.HSVToColor(new float[] { random.nextInt(360), 1, 1 }));
	}
}
