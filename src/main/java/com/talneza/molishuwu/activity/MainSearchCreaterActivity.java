/*
 * Lets the user search creators by nickname and shows the matches in a fragment under the search
 * box. Each valid search rebuilds the list with a MainCreaterFragment, passing the nickname in a
 * Bundle.
 */
package com.talneza.molishuwu.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.fragment.MainCreaterFragment;

/**
 * 搜索作者
 */
public class MainSearchCreaterActivity extends BaseActivityFragment {
	private EditText searchEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main_book_search);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		((TextView) findViewById(R.id.titleText)).setText(R.string.MainSearchCreater);
		findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		searchEdit = (EditText) findViewById(R.id.searchEdit);
		searchEdit.setHint(R.string.MainSearchCreaterHint);
		findViewById(R.id.searchImg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed so that input made only of spaces counts as empty; empty input shows a
				// toast and no request is made.
				String nickname = searchEdit.getText().toString().trim();
				if(nickname.equals("")) {
					Toast.makeText(MainSearchCreaterActivity.this, R.string.toastInput, Toast.LENGTH_SHORT).show();
					return;
				}
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
				//每次搜索换一个新的作者列表
				Bundle bundle = new Bundle();
				bundle.putString("nickname", nickname);
				// replace() puts the new fragment in place of any earlier one in contentLayout, so
				// only one result list exists at a time; on the first search there is nothing to
				// remove.
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.contentLayout, MainCreaterFragment.newInstance("/data/moli/getCreatedUser", bundle))
						.commit();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The content is swapped for an empty layout before the base teardown runs.
		setContentView(R.layout.view_null);
		super.onDestroy();
	}
}
