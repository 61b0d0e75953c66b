/*
 * Shows the static About page, with a custom title bar and a back button that finishes the
 * activity.
 */
package com.talneza.molishuwu.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talneza.molishuwu.R;

/**************************************************
 * 关于
 **************************************************/

public class MainSettingAboutActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature is requested before setContentView, which the framework
		// requires before the title layout can be set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main_about);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.titleText)).setText(R.string.about);
	}
}
