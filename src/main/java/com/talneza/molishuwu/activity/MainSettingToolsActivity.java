/*
 * Reuses the MainSettingDiamondActivity screen for the coin log by changing only its title,
 * request path, adapter and row type. The constructor fills in titleID and url, and createAdapter
 * and show supply a MainToolsAdapter and parse each reply into MainTools rows. A pull refresh
 * replaces the rows; any other load appends them.
 */
package com.talneza.molishuwu.activity;

import android.widget.BaseAdapter;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.adapter.MainToolsAdapter;
import com.talneza.molishuwu.model.MainTools;
import com.talneza.molishuwu.util.JsonToModelList;

import java.util.ArrayList;
import java.util.List;

/**************************************************
 * 金币记录：同钻石记录，每天一行
 **************************************************/

public class MainSettingToolsActivity extends MainSettingDiamondActivity {

	/**
	 * Set in the constructor so both values are in place before any lifecycle method of the
	 * inherited screen runs.
	 */
	public MainSettingToolsActivity() {
		this.titleID = R.string.coinRecord;
		this.url = "/data/moli/getUserToolsLog";
	}
	
	@Override
	protected BaseAdapter createAdapter() {
		return new MainToolsAdapter(this, new ArrayList<MainTools>());
	}
	
	@Override
	protected void show(String msg, boolean isPull) {
		// isPull true means the rows from a pull refresh replace the list; false means a further
		// page is appended to it.
		List<MainTools> list = new JsonToModelList().analyze(msg, MainTools.class);
		if (isPull) {
			((MainToolsAdapter) this.adapter).replace(list);
		} else {
			((MainToolsAdapter) this.adapter).add(list);
		}
	}
}
