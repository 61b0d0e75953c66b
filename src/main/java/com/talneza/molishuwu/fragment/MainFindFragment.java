/*
 * Shows a server-fetched list of MainGradedRead items in a pull-to-refresh list, with no paging.
 * onCreate builds the whole view once, wires the list and a tap-to-retry empty view, then calls
 * getData; onCreateView only returns that saved view. getData posts to the server on a new thread,
 * parses the "msg" value into dataList and signals MyHandler. MyHandler puts the rows into the
 * adapter and calls onFinish to end the list's refresh animation.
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
import com.talneza.molishuwu.adapter.MainFindAdapter;
import com.talneza.molishuwu.model.MainGradedRead;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.weidgets.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MainFindFragment extends Fragment implements XListView.IXListViewListener {
	private Context context;
	private LayoutInflater inflater = null;
	private View view;
	/**
	 * @param 异步更新消息接收
	 */
	private MyHandler handler;
	/**
	 * @param ListView相关
	 */
	private XListView listView;
	private TextView emptyText;
	private MainFindAdapter adapter;
	/** 内容数据 */
	private List<MainGradedRead> dataList = new ArrayList<MainGradedRead>();

	public static MainFindFragment newInstance() {
		MainFindFragment f = new MainFindFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 初始化参数
		context = getActivity();
		inflater = LayoutInflater.from(context);
		// onCreate runs on the UI thread, so messages sent from the worker thread are handled back
		// on the UI thread, where the list may be changed.
		handler = new MyHandler(Looper.myLooper());

		// 加载布局
		view = inflater.inflate(R.layout.activity_main_find_fragment,
				new LinearLayout(context), false);

		// 初始化控件开始
		listView = (XListView) view.findViewById(R.id.listView);
		// The throwaway ListView only supplies layout params for the inflated empty view; with
		// attach set to false it is not added to that parent.
		emptyText = (TextView) inflater.inflate(R.layout.view_empty,
				new ListView(context), false);
		emptyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getData();
			}
		});
		// 初始化控件结束

		// 设置事件开始
		// 设置刷新和下载
		((ViewGroup) listView.getParent()).addView(emptyText);
		// The empty view was just added to the list's parent, because setEmptyView only switches
		// visibility and does not attach the view.
		listView.setEmptyView(emptyText);
		listView.setPullRefreshEnable(true);
		// Pull-up loading stays off because the request sends no offset or length and the whole
		// list comes back at once.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		// 设置事件结束

		// 设置里面内容开始
		adapter = new MainFindAdapter(context, new ArrayList<MainGradedRead>());
		listView.setAdapter(adapter);
		// 设置里面内容结束

		// 获取数据
		getData();
	}

	/**
	 * @param 异步初始化数据
	 */
	private void getData() {
		// 开始加载
		emptyText.setText(R.string.loading);
		// The old list is dropped before the thread starts; on failure the adapter still shows its
		// previous rows, because only message 0 replaces them.
		dataList = new ArrayList<MainGradedRead>();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 参数
					MainService mainService = new MainService();
					String json = mainService.post(context,
							"/data/moliBookGradedRead/getAppBookGradedRead",
							null);
					// 反解析 列表
					dataList = new JsonToModelList().analyze(
							new JSONObject(json).getString("msg"),
							MainGradedRead.class);
					// 异步成功回调
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					// 异步失败回调
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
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
			if (msg.what == 0) {
				adapter.replace(dataList);
			}
			// Runs after both outcomes: if no rows are shown, the empty view's loading text
			// becomes the no-data text.
			if (adapter.getCount() == 0) {
				emptyText.setText(R.string.loadingNone);
			}
			onFinish();
		}
	}

	/**
	 * @param 下拉刷新
	 */
	@Override
	public void onRefresh() {
		getData();
	}

	/**
	 * @param 上拉加载
	 */
	@Override
	public void onLoadMore() {
	}

	/**
	 * @param 完成后刷新
	 */
	public void onFinish() {
		// Called after every load, success or failure; stops both header and footer animations and
		// stamps the time as month-day hour:minute in the default locale.
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(new SimpleDateFormat("MM-dd HH:mm", Locale
				.getDefault()).format(new Date()));
		listView.refreshFinish(true);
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
	/***************************************
	 * 生命周期结束
	 ***************************************/
}
