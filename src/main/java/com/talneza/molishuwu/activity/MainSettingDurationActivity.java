/*
 * Shows the total listening time in a header, above the daily listening log, reusing the paged
 * list from MainSettingDiamondActivity. The constructor changes the title and endpoint;
 * createAdapter and show are replaced so that rows are MainTools records turned into time/duration
 * string maps for a SimpleAdapter.
 */
package com.talneza.molishuwu.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.MainTools;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.util.SortUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**************************************************
 * 收听时长：总时长与每日记录（同钻石记录的列表）
 **************************************************/

public class MainSettingDurationActivity extends MainSettingDiamondActivity {

	/**
	 * The backing list of the SimpleAdapter; show changes it in place and then notifies the
	 * adapter.
	 */
	private List<Map<String, String>> rowList = new ArrayList<Map<String, String>>();	// 列表行（时间、时长）
	private SortUtil sortUtil = new SortUtil();									// 时间转换
	
	public MainSettingDurationActivity() {
		// The constructor runs before onCreate, so the base class picks up this title and
		// endpoint.
		this.titleID = R.string.duration;
		this.url = "/data/moli/getUserListenDurationLog";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 总收听时长
		findViewById(R.id.headLayout).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.durationText)).setText(toHMS(ApplicationAttrs.getInstance().getUserInfo().getListenDuration()));
	}
	
	// 毫秒转时:分:秒
	private String toHMS(int millis) {
		// Integer division drops the milliseconds; for example, 3,723,500 ms becomes 3723 seconds
		// before being split into three parts joined with colons.
		String[] timeArr = this.sortUtil.secondToHMS(millis / 1000);
		return timeArr[0] + ":" + timeArr[1] + ":" + timeArr[2];
	}
	
	@Override
	protected BaseAdapter createAdapter() {
		// Called from the base onCreate; rowList is already initialized by then because field
		// initializers run during construction.
		return new SimpleAdapter(this, this.rowList, R.layout.activity_main_duration_adapter,
				new String[] {"time", "duration"}, new int[] {R.id.timeText, R.id.durationText});
	}
	
	@Override
	protected void show(String msg, boolean isPull) {
		if (isPull) {
			// A refresh clears the rows, and a load-more keeps them and appends.
			this.rowList.clear();
		}
		for (MainTools tools : new JsonToModelList().analyze(msg, MainTools.class)) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("time", tools.getTime());
			row.put("duration", toHMS(tools.getTotals()));
			this.rowList.add(row);
		}
		// Needed because the rows were changed directly rather than through the adapter.
		this.adapter.notifyDataSetChanged();
	}
}
