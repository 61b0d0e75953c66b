/*
 * Lists the user's history records in a pull-to-refresh XListView, fetched in pages of length 10
 * starting at offset. getData fetches a page on a background thread and signals MyHandler with 0
 * on success or 9999 on failure. The handler replaces the adapter's list on a pull refresh or
 * appends to it on load more, advances offset on success, and then calls onFinish to clear the
 * flags and stop the list indicators. isGetting stops a new request while one is running. The
 * title-bar image toggles the adapter's delete mode.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.adapter.MainRecordAdapter;
import com.talneza.molishuwu.model.MainRecordMyself;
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

public class MainRecordActivity extends BaseActivity implements XListView.IXListViewListener {

	private Context context;
	private LayoutInflater inflater;
	private ImageView otherImg;
	private List<MainRecordMyself> dataList = new ArrayList<MainRecordMyself>();
	private TextView emptyText;

	/**
	 * Chooses between replacing the list (pull refresh) and appending to it (load more) when a
	 * page arrives.
	 */
	private boolean isPull;
	/**
	 * Set by getData and cleared only in onFinish, so any refresh, load-more or retry tap during a
	 * request is ignored.
	 */
	private boolean isGetting;
	/**
	 * offset grows by length only after a successful page, so a failed load-more retries the same
	 * page.
	 */
	private int offset, length = 10;
	private MyHandler handler;
	private XListView listView;
	private MainRecordAdapter adapter;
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
		((TextView) findViewById(R.id.titleText)).setText(R.string.MainSettingRecord);

		context = this;
		inflater = LayoutInflater.from(context);
		handler = new MyHandler(Looper.myLooper());

		otherImg = (ImageView) findViewById(R.id.otherImg);
		listView = (XListView) findViewById(R.id.listView);
		// Inflated against a throwaway ListView so its layout params resolve. It is added to the
		// list's parent so setEmptyView can show it, and tapping it reloads from the first page.
		emptyText = (TextView) inflater.inflate(R.layout.view_empty, new ListView(context), false);
		emptyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				offset = 0;
				getData();
			}
		});
		((ViewGroup) listView.getParent()).addView(emptyText);
		listView.setEmptyView(emptyText);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(MainRecordActivity.this);
		adapter = new MainRecordAdapter(context, new ArrayList<MainRecordMyself>());
		listView.setAdapter(adapter);

		otherImg.setImageResource(R.drawable.book_record_delete_close);
		otherImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Playback is paused before delete mode is switched on or off.
				adapter.pausePlay();
				if (adapter.isDelete()) {
					otherImg.setImageResource(R.drawable.book_record_delete_close);
					adapter.setDelete(false);
				} else {
					otherImg.setImageResource(R.drawable.book_record_delete_open);
					adapter.setDelete(true);
				}
			}
		});

		getData();
	}

	/***********************************************
	 * 避免每次请求都要等待，获取数据多开线程
	 ***********************************************/
	private void getData() {
		if (isGetting) {
			return;
		}
		isGetting = true;
		emptyText.setText(R.string.loading);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, Object> parameters = new HashMap<String, Object>();
					parameters.put("offset", offset);
					parameters.put("length", length);
					String jsonStr = new MainService().post(context, "/data/moli/getUserHistoryRecord", parameters);
					// The response's "msg" field is parsed into dataList on the worker thread and
					// read by the handler after message 0.
					dataList = new JsonToModelList().analyze(new JSONObject(jsonStr).getString("msg"), MainRecordMyself.class);
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, network or parsing, sends 9999: the list is left unchanged but
					// the loading state is still reset.
					handler.sendEmptyMessage(9999);
				}
			}
		}).start();
	}

	@Override
	public void onRefresh() {
		if (isGetting) {
			return;
		}
		// A pull refresh restarts from the first page and replaces the list.
		offset = 0;
		isPull = true;
		getData();
	}

	@Override
	public void onLoadMore() {
		if (isGetting) {
			return;
		}
		isPull = false;
		getData();
	}

	private void onFinish() {
		isPull = false;
		isGetting = false;
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(format.format(new Date()));
		listView.refreshFinish(true);
	}

	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				offset += length;
				if (isPull) {
					adapter.replace(dataList);
				} else {
					adapter.add(dataList);
				}
			}
			// Shows the "none" text only when the adapter still has no rows after this response.
			if (adapter.getCount() == 0) {
				emptyText.setText(R.string.loadingNone);
			}
			// Runs for both success and failure, so isGetting is always cleared and the next
			// request can start.
			onFinish();
		}
	}

}
