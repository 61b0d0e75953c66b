/*
 * Lets the user search picture books, either by typing a name or by tapping one of the preset
 * hot-search words. The layout is built in onCreate, and both the search icon and each hot-word
 * chip call search(). search() checks the text, hands the name to MainBookActivity and closes this
 * screen.
 */
package com.talneza.molishuwu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.util.DisplayUtil;

/**
 * 搜索绘本
 */
public class MainSearchActivity extends BaseActivity {
	private EditText searchEdit;
	//热门搜索
	private int[] hotArr = {R.string.MainSearchHot1, R.string.MainSearchHot2, R.string.MainSearchHot3,
			R.string.MainSearchHot4, R.string.MainSearchHot5, R.string.MainSearchHot6,
			R.string.MainSearchHot7, R.string.MainSearchHot8, R.string.MainSearchHot9};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and the title layout
		// can only be set after it, so these three calls must stay in this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main_book_search);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		((TextView) findViewById(R.id.titleText)).setText(R.string.MainSearch);
		findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		searchEdit = (EditText) findViewById(R.id.searchEdit);
		searchEdit.setHint(R.string.MainSearchHint);
		findViewById(R.id.searchImg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The typed text is trimmed, so input made only of spaces becomes "" and is
				// rejected in search().
				search(searchEdit.getText().toString().trim());
			}
		});

		((TextView) findViewById(R.id.hotText)).setText(R.string.MainSearchHot);
		ViewGroup flowLayout = (ViewGroup) findViewById(R.id.flowLayout);
		// 8 dp is converted to pixels once and used as the same padding on all four sides of every
		// chip.
		int padding = new DisplayUtil().dp2px(this, 8);
		// One TextView is built per entry in hotArr, in array order, and added to the flow layout;
		// the array has nine entries, so there are nine chips.
		for(int hot : hotArr) {
			final TextView hotText = new TextView(this);
			hotText.setText(hot);
			hotText.setBackgroundResource(R.drawable.bg_search_select);
			hotText.setPadding(padding, padding, padding, padding);
			hotText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The chip's own displayed text is used as the search term, untrimmed.
					search(hotText.getText().toString());
				}
			});
			flowLayout.addView(hotText);
		}
	}

	private void search(String bookName) {
		// Empty input shows a prompt and returns without opening any screen.
		if(bookName.equals("")) {
			Toast.makeText(this, R.string.toastInput, Toast.LENGTH_SHORT).show();
			return;
		}
		// The search parameter is put in its own Bundle and passed under "requestExtraMap",
		// separate from the title, url and isSearch extras.
		Bundle bundle = new Bundle();
		bundle.putString("bookName", bookName);
		Intent intent = new Intent(this, MainBookActivity.class);
		intent.putExtra("title", bookName);
		intent.putExtra("url", "/data/moli/searchMoliBookNameAll");
		intent.putExtra("isSearch", true);
		intent.putExtra("requestExtraMap", bundle);
		startActivity(intent);
		// This screen finishes after starting the results, so pressing back from the results skips
		// it.
		finish();
	}

	@Override
	protected void onDestroy() {
		// The content is swapped for an empty layout before the base teardown runs.
		setContentView(R.layout.view_null);
		super.onDestroy();
	}
}
