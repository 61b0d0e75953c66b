/*
 * FragmentActivity counterpart of BaseActivity: every created instance is handed to the
 * ApplicationAttrs singleton right after the superclass onCreate.
 */
package com.talneza.molishuwu.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.talneza.molishuwu.util.ApplicationAttrs;

public class BaseActivityFragment extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationAttrs.getInstance().addActivity(this);//将activity加入到list中
	}
}
