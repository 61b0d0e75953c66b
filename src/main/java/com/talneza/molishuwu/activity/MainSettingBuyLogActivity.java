/*
 * Shows the user's purchase records in a paged pull-to-refresh list, filtered by an optional book
 * name. Refresh, load-more, the search icon and a tap on the empty view all go through getData().
 * getData() posts offset, length and bookName on a worker thread and stores the parsed page in
 * dataList. MyHandler runs on the main thread: it advances offset, replaces or appends the page
 * depending on isPull, and resets the flags. isGetting lets only one request run at a time.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.adapter.MainSettingBuyLogAdapter;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.server.MainService;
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
 * 购买记录
 **************************************************/

public class MainSettingBuyLogActivity extends BaseActivity implements XListView.IXListViewListener {

	private Context context = null;												// 上下文
	private MyHandler handler = null;											// 消息处理
	private EditText searchEdit = null;											// 搜索框
	private XListView listView = null;											// 列表
	private TextView emptyText = null;											// 空提示
	private MainSettingBuyLogAdapter adapter = null;							// 适配器
	/**
	 * Written by the worker thread with the latest page and read by the handler after the message
	 * arrives; it holds one page, not the whole list.
	 */
	private List<Book> dataList = new ArrayList<Book>();						// 数据集合
	private String bookName = "";												// 搜索的书名
	private boolean isPull = false;												// 是否刷新
	/**
	 * Set in getData before the thread starts and cleared only in handleMessage, so every entry
	 * point sees a request already in progress.
	 */
	private boolean isGetting = false;											// 是否正在获取（刷新和加载更多不同时进行）
	/**
	 * Advanced only after a successful page, by length each time.
	 */
	private int offset = 0;														// 偏移
	private int length = 10;													// 每页条数
	private SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main_buy_log);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.titleText)).setText(R.string.MainSettingBuyLog);
		
		this.context = this;
		// Looper.myLooper() in onCreate is the main looper, so handleMessage can update views.
		this.handler = new MyHandler(Looper.myLooper());
		
		// 按书名搜索
		this.searchEdit = (EditText) findViewById(R.id.searchEdit);
		findViewById(R.id.searchImg).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ignored while a request is running, so the bookName used by that request is not
				// changed underneath it.
				if (isGetting) {
					return;
				}
				bookName = searchEdit.getText().toString().trim();
				onRefresh();
			}
		});
		
		this.emptyText = (TextView) findViewById(R.id.emptyText);
		this.emptyText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// isPull stays false, so this page is appended; the empty view is only shown while
				// the adapter has no rows.
				offset = 0;
				getData();
			}
		});
		this.listView = (XListView) findViewById(R.id.listView);
		this.listView.setEmptyView(this.emptyText);
		this.listView.setPullRefreshEnable(true);
		this.listView.setPullLoadEnable(true);
		this.listView.setXListViewListener(this);
		this.adapter = new MainSettingBuyLogAdapter(this.context, new ArrayList<Book>());
		this.listView.setAdapter(this.adapter);
		
		getData();
	}
	
	// 获取数据
	private void getData() {
		if (this.isGetting) {
			return;
		}
		this.isGetting = true;
		this.emptyText.setText(R.string.loading);
		new Thread(new Runnable() {
			public void run() {
				try {
					Map<String, Object> requestMap = new HashMap<String, Object>();
					// offset and bookName are read on the worker thread when the map is built, not
					// when getData was called.
					requestMap.put("offset", offset);
					requestMap.put("length", length);
					requestMap.put("bookName", bookName);
					String resultMsg = new MainService().post(context, "/data/moli/getUserBuyBookList", requestMap);
					// A missing "msg" field or bad JSON throws and is reported as 9999, which
					// leaves the list unchanged.
					dataList = new JsonToModelList().analyze(new JSONObject(resultMsg).getString("msg"), Book.class);
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(9999);
				}
			}
		}).start();
	}
	
	@Override
	public void onRefresh() {
		if (this.isGetting) {
			return;
		}
		// A refresh starts again from offset 0 and sets isPull so the page replaces the list.
		this.offset = 0;
		this.isPull = true;
		getData();
	}
	
	@Override
	public void onLoadMore() {
		if (this.isGetting) {
			return;
		}
		// Load-more keeps the current offset; for example, after two pages offset is 20, so this
		// request asks for rows 20 onward.
		this.isPull = false;
		getData();
	}
	
	@Override
	protected void onDestroy() {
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
			if (msg.what == 0) {
				// offset grows by length even when the server returned fewer rows, so the next
				// load-more still starts after a full page.
				offset += length;
				if (isPull) {
					adapter.replace(dataList);
				} else {
					adapter.add(dataList);
				}
			}
			// Reached on both success and failure; the "none" text shows only when no rows are
			// loaded at all.
			if (adapter.getCount() == 0) {
				emptyText.setText(R.string.loadingNone);
			}
			// The flags are reset and both list animations stopped on every message, so a failed
			// request can be retried.
			isPull = false;
			isGetting = false;
			listView.stopRefresh();
			listView.stopLoadMore();
			listView.setRefreshTime(format.format(new Date()));
			listView.refreshFinish(true);
		}
	}
}
