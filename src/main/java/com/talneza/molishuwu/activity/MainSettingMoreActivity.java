/*
 * Shows a settings screen with two switches whose state lives in the private "Settings" preference
 * file under "isShowAnswer" and "isShowCoin". onCreate builds the custom title bar and back
 * button, loads each stored flag (false when the key is absent) into its switch, and only then
 * attaches listeners that write every later change straight back to the same key.
 */
package com.talneza.molishuwu.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.weidgets.SwitchButton;

/**************************************************
 * 设置：测试显示答案、阅读显示金币
 **************************************************/

public class MainSettingMoreActivity extends BaseActivity {

	private SharedPreferences preferences = null;								// 设置
	private SwitchButton answerSwitch = null;									// 显示答案
	private SwitchButton showSwitch = null;										// 显示金币
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView and filled in after it, so
		// these three calls have to stay in this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main_settings_more);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.titleText)).setText(R.string.settings);
		
		// Both switches read from and write to this one preference file, so the stored keys are
		// their only shared state.
		this.preferences = getSharedPreferences("Settings", MODE_PRIVATE);
		this.answerSwitch = (SwitchButton) findViewById(R.id.answerSwitch);
		this.showSwitch = (SwitchButton) findViewById(R.id.showSwitch);
		// The initial checked state is set before the listeners below are attached, so loading the
		// stored value cannot fire these listeners and rewrite it.
		this.answerSwitch.setChecked(this.preferences.getBoolean("isShowAnswer", false));
		this.showSwitch.setChecked(this.preferences.getBoolean("isShowCoin", false));
		this.answerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit writes to disk synchronously on the UI thread before the listener
				// returns.
				preferences.edit().putBoolean("isShowAnswer", isChecked).commit();
			}
		});
		this.showSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				preferences.edit().putBoolean("isShowCoin", isChecked).commit();
			}
		});
	}
}
