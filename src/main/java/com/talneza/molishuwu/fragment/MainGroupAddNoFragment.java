/*
 * Lists learning groups the user has not joined, ten at a time, in a pull-to-refresh, pull-to-load
 * list on the second tab of MainGroupFragment. getData fetches one page at offset on a worker
 * thread, advances offset and signals MyHandler. MyHandler writes the total count into the
 * parent's tab title and either replaces or appends rows, depending on isRefresh. isGetting allows
 * one request at a time and is cleared in onFinish. myResume reloads every row loaded so far in
 * one request, and onDestroy drops the handler and adapter so late results are ignored.
 */
package com.talneza.molishuwu.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.adapter.MainGroupAdapter;
import com.talneza.molishuwu.model.GroupTotal;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.weidgets.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MainGroupAddNoFragment extends Fragment implements
		XListView.IXListViewListener {
	private Context context;
	private LayoutInflater inflater;
	private View view;
	/**
	 * @param 异步更新消息接收
	 */
	private MyHandler handler;
	/** 数据 */
	private GroupTotal groupTotal = new GroupTotal();
	/**
	 * Page size; offset is the index of the next page to request and grows by length after each
	 * successful page.
	 */
	private int length = 10;
	private int offset;
	/**
	 * Set when a request starts and cleared only in onFinish, so refresh, load-more and myResume
	 * do nothing while a load is in flight.
	 */
	private boolean isGetting;
	/**
	 * Chooses whether an arriving result replaces the rows (true) or is appended to them (false).
	 */
	private boolean isRefresh;
	/** 时间格式 */
	private SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm",
			Locale.getDefault());
	/**
	 * @param ListView相关
	 */
	private XListView listView;
	private TextView emptyText;
	private MainGroupAdapter adapter;

	public static MainGroupAddNoFragment newInstance() {
		MainGroupAddNoFragment f = new MainGroupAddNoFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 初始化参数
		context = getActivity();
		inflater = LayoutInflater.from(context);
		handler = new MyHandler(Looper.myLooper());
		// 加载布局
		view = inflater.inflate(R.layout.activity_group, new LinearLayout(
				context), false);

		// 初始化控件开始
		listView = (XListView) view.findViewById(R.id.listView);
		emptyText = (TextView) inflater.inflate(R.layout.view_empty,
				new ListView(context), false);
		emptyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap starts again from the first page; isRefresh keeps whatever value it last
				// had.
				offset = 0;
				getData();
			}
		});
		// 初始化控件结束

		// 设置事件开始
		// 设置刷新和下载
		((ViewGroup) listView.getParent()).addView(emptyText);
		listView.setEmptyView(emptyText);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		// 设置事件结束

		// 设置里面内容开始
		adapter = new MainGroupAdapter(context, new ArrayList<>(), 2);
		listView.setAdapter(adapter);
		// 设置里面内容结束

		// 获取数据
		getData();
	}

	/**
	 * @param 异步初始化数据
	 */
	private void getData() {
		if (!isGetting) {
			isGetting = true;
			// 开始加载
			emptyText.setText(R.string.loading);
			groupTotal = new GroupTotal();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// 参数
						Map<String, Object> requestMap = new HashMap<String, Object>();
						requestMap.put("offset", offset);
						requestMap.put("length", length);
						MainService mainService = new MainService();
						String json = mainService.post(context,
								"/data/LearnGroup/getUserUnaddLearnGroup",
								requestMap);
						// 反解析
						groupTotal = new JsonToModel().analyze(
								new JSONObject(json).getString("msg"),
								GroupTotal.class);
						// 异步成功回调
						if (handler != null) {
							// Advanced only on success and only while the fragment lives: the
							// first page moves offset from 0 to 10, so the next load-more asks
							// from 10.
							offset += length;
							handler.sendEmptyMessage(1);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// 异步失败回调
						if (handler != null) {
							// 9999 is just a code other than 1: the handler skips the row update
							// but still runs onFinish, which clears isGetting.
							handler.sendEmptyMessage(9999);
						}
					}
				}
			}).start();
		}
	}

	public void myResume() {
		// context is set in onCreate, so a call from the parent before this tab has been created
		// does nothing.
		if (!isGetting && context != null) {
			isGetting = true;
			isRefresh = true;
			groupTotal = new GroupTotal();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// 参数
						int myOffet = offset == 0 ? 10 : offset;
						Map<String, Object> requestMap = new HashMap<String, Object>();
						requestMap.put("offset", 0);
						requestMap.put("length", myOffet);
						MainService mainService = new MainService();
						String json = mainService.post(context,
								"/data/LearnGroup/getUserUnaddLearnGroup",
								requestMap);
						// 反解析
						groupTotal = new JsonToModel().analyze(
								new JSONObject(json).getString("msg"),
								GroupTotal.class);
						// 异步成功回调
						if (handler != null) {
							// offset stays at the count just reloaded, so the next load-more
							// continues after it, at 20 in the example above.
							offset = myOffet;
							handler.sendEmptyMessage(1);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// 异步失败回调
						if (handler != null) {
							handler.sendEmptyMessage(9999);
						}
					}
				}
			}).start();
		}
	}

	/***************************************
	 * 异步改变UI开始
	 ***************************************/
	/** Usually Handler would send Type message to Handler in its thread **/
	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// adapter is null after onDestroy, so a message already queued by then changes
			// nothing.
			if (adapter != null) {
				// Index 1 is this tab's slot in the parent's titles array; the new title shows the
				// total count from groupTotal.
				if (msg.what == 1) {
					((MainGroupFragment) getParentFragment()).changeTitle(1,
							getString(R.string.MainGroupAddNo,
									groupTotal.getCount()));
					if (isRefresh) {
						adapter.replace(groupTotal.getList());
					} else {
						adapter.add(groupTotal.getList());
					}
				}
				if (adapter.getCount() == 0) {
					emptyText.setText(R.string.loadingNone);
				}
				onFinish();
			}
		}
	}

	/**
	 * @param 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// 上一次加载还没回来
		if (isGetting) {
			return;
		}
		// Refresh starts over at the first page and replaces the rows instead of appending.
		offset = 0;
		isRefresh = true;
		getData();
	}

	/**
	 * @param 上拉加载
	 */
	@Override
	public void onLoadMore() {
		if (isGetting) {
			return;
		}
		isRefresh = false;
		getData();
	}

	/**
	 * @param 完成后刷新
	 */
	public void onFinish() {
		isGetting = false;
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(format.format(new Date()));
		listView.refreshFinish(true);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// When this tab becomes visible, the parent reloads both tabs so that counts and rows are
		// current.
		if (isVisibleToUser) {
			((MainGroupFragment) getParentFragment()).myResume();
		}
	}

	/***************************************
	 * 设置UI结束
	 ***************************************/

	/***************************************
	 * 生命周期开始
	 ***************************************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return view;
	}

	@Override
	public void onDestroy() {
		// 离开后才回来的加载结果不再更新界面
		handler = null;
		// With handler null the worker threads post nothing and leave offset unchanged; with
		// adapter null any message posted earlier is ignored.
		adapter = null;
		super.onDestroy();
	}
	/***************************************
	 * 生命周期结束
	 ***************************************/
}
