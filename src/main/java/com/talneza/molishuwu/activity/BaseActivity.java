/*
 * Base activity that registers each new instance with the shared ApplicationAttrs singleton as
 * soon as the superclass has run onCreate.
 */
package com.talneza.molishuwu.activity;

import android.app.Activity;
import android.os.Bundle;

import com.talneza.molishuwu.util.ApplicationAttrs;

public class BaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationAttrs.getInstance().addActivity(this);//将activity加入到list中
	}
}
