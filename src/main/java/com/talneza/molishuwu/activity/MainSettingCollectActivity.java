/*
 * Shows the user's collected books in a MainBookFragment, using the title and url passed in the
 * Intent. The title-bar button switches the fragment's delete mode on and off.
 */
package com.talneza.molishuwu.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.fragment.MainBookFragment;

/**************************************************
 * 我的收藏：编辑时可取消收藏
 **************************************************/

public class MainSettingCollectActivity extends BaseActivityFragment {

	private TextView otherText = null;											// 编辑/完成
	private MainBookFragment fragment = null;									// 绘本列表
	/**
	 * Tracks only the button state; the fragment is told about it through setIsAdapterDelete.
	 */
	private boolean isEdit = false;												// 是否编辑
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_fragment);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.titleText)).setText(getIntent().getStringExtra("title"));
		
		// 编辑：点完成时删除选中的收藏
		this.otherText = (TextView) findViewById(R.id.otherText);
		this.otherText.setText(R.string.MainCollectEdit);
		this.otherText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each tap flips the mode; the label shows the action the next tap will perform.
				isEdit = !isEdit;
				otherText.setText(isEdit ? R.string.MainCollectFinish : R.string.MainCollectEdit);
				fragment.setIsAdapterDelete(isEdit);
			}
		});
		
		// Built with a null Bundle, so only the url from the Intent is passed.
		this.fragment = MainBookFragment.newInstance(getIntent().getStringExtra("url"), null);
		// add() is used once here; the fragment field is what the edit button talks to.
		getSupportFragmentManager().beginTransaction().add(R.id.contentLayout, this.fragment).commit();
	}
	
	@Override
	protected void onDestroy() {
		setContentView(R.layout.view_null);
		super.onDestroy();
	}
}
