/*
 * Shows the users returned for the current user's subscriptions in a pull-to-refresh list with no
 * paging. getData posts the current user's id as "friendID" to
 * "/data/moli/getUserSubscribeDataList" on a worker thread. It parses the "msg" field of the JSON
 * reply into UserInfo objects, stores them in dataList and sends message 0, or sends 9999 on any
 * exception. MyHandler runs on the looper captured in onCreate, so all list and empty-text updates
 * happen on that thread once the request ends.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.adapter.MainSettingSubscribeAdapter;
import com.talneza.molishuwu.model.UserInfo;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.weidgets.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**************************************************
 * 订阅列表
 **************************************************/

public class MainSettingSubscribeActivity extends BaseActivity implements XListView.IXListViewListener {

	private Context context = null;												// 上下文
	/**
	 * Bound in onCreate to the creating thread's looper, so the worker thread in getData can hand
	 * results back to the UI through it.
	 */
	private MyHandler handler = null;											// 消息处理
	private XListView listView = null;											// 列表
	private TextView emptyText = null;											// 空提示
	private MainSettingSubscribeAdapter adapter = null;							// 适配器
	/**
	 * Overwritten by the worker thread in getData and read by the handler only after message 0, so
	 * the handler always sees the list from the request that just succeeded.
	 */
	private List<UserInfo> dataList = new ArrayList<UserInfo>();				// 数据集合
	/**
	 * Formats the last-refresh label as two-digit month-day followed by 24-hour time.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_xlistview);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.titleText)).setText(R.string.MainSettingSubscribeTitle);
		
		this.context = this;
		this.handler = new MyHandler(Looper.myLooper());
		
		this.listView = (XListView) findViewById(R.id.listView);
		// Inflating against a throwaway ListView with attachToRoot false gives the view list-style
		// layout params without adding it anywhere.
		this.emptyText = (TextView) LayoutInflater.from(this.context).inflate(R.layout.view_empty, new ListView(this.context), false);
		// Tapping the empty text reruns the request, which serves as the retry after a failure.
		this.emptyText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getData();
			}
		});
		((ViewGroup) this.listView.getParent()).addView(this.emptyText);
		this.listView.setEmptyView(this.emptyText);
		// 订阅列表不分页，只下拉刷新
		this.listView.setPullRefreshEnable(true);
		this.listView.setPullLoadEnable(false);
		this.listView.setXListViewListener(this);
		// The adapter starts empty; rows appear only after the first successful request replaces
		// its data.
		this.adapter = new MainSettingSubscribeAdapter(this.context, new ArrayList<UserInfo>());
		this.listView.setAdapter(this.adapter);
		
		getData();
	}
	
	// 获取数据
	private void getData() {
		// Shown only while the adapter is empty, so on a refresh with rows already present the
		// loading text stays hidden.
		this.emptyText.setText(R.string.loading);
		new Thread(new Runnable() {
			public void run() {
				try {
					Map<String, Object> requestMap = new HashMap<String, Object>();
					requestMap.put("friendID", ApplicationAttrs.getInstance().getUserInfo().getId());
					String resultMsg = new MainService().post(context, "/data/moli/getUserSubscribeDataList", requestMap);
					// Any reply that is not JSON or lacks "msg" throws here and ends in message
					// 9999.
					dataList = new JsonToModelList().analyze(new JSONObject(resultMsg).getString("msg"), UserInfo.class);
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					// 9999 only marks failure; the handler checks for 0 alone, so any non-zero
					// code is handled the same way.
					handler.sendEmptyMessage(9999);
				}
			}
		}).start();
	}
	
	@Override
	public void onRefresh() {
		getData();
	}
	
	/**
	 * Left empty because load-more is switched off in onCreate.
	 */
	@Override
	public void onLoadMore() {
	}
	
	@Override
	protected void onDestroy() {
		// Swaps in the view_null layout before the base teardown, which detaches the list and its
		// views from the window.
		setContentView(R.layout.view_null);
		super.onDestroy();
	}
	
	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// On failure the adapter keeps its previous rows instead of being cleared.
			if (msg.what == 0) {
				adapter.replace(dataList);
			}
			// Runs for both success and failure, so an empty list shows the "none" text in either
			// case.
			if (adapter.getCount() == 0) {
				emptyText.setText(R.string.loadingNone);
			}
			// The refresh animation is stopped and the time stamped on every message, whatever its
			// code.
			listView.stopRefresh();
			listView.setRefreshTime(format.format(new Date()));
			listView.refreshFinish(true);
		}
	}
}
