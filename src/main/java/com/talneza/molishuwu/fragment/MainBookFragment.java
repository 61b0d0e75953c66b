/*
 * Lists books fetched from a server path chosen by the fragment's creator, with pull-to-refresh
 * and load more. newInstance stores the path under "url" in the arguments. onCreate builds the
 * whole view tree once, and onCreateView hands that same view back. getData sends offset, length
 * and every argument on a background thread and signals MyHandler, which merges the page into the
 * adapter on the creating thread's looper. onDestroy nulls the fields, and the null checks on
 * handler and adapter let a late reply be dropped.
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
import com.talneza.molishuwu.adapter.MainBookAdapter;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.weidgets.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MainBookFragment extends Fragment implements XListView.IXListViewListener {

	private View view;
	private Context context;
	private LayoutInflater inflater;
	private XListView listView;
	private TextView emptyText;
	private MainBookAdapter adapter;
	private MyHandler handler;
	
	private List<Book> dataList = new ArrayList<Book>();
	private boolean isPull;
	private int length = 10;
	private int offset;
	
	private String url;
	private Bundle bundle;
	
	private SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
	
	/**
	 * A null bundle is replaced by a fresh one; a caller's bundle gains the "url" key in place.
	 */
	public static MainBookFragment newInstance(String url, Bundle b) {
		MainBookFragment f = new MainBookFragment();
		if (b == null) {
			b = new Bundle();
		}
		b.putString("url", url);
		f.setArguments(b);
		return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getActivity();
		inflater = LayoutInflater.from(context);
		handler = new MyHandler(Looper.myLooper());
		
		bundle = getArguments();
		if (bundle != null) {
			url = bundle.getString("url");
		}
		
		// Built in onCreate rather than onCreateView, so listView and emptyText exist before the
		// first getData below.
		view = inflater.inflate(R.layout.activity_main_book_fragment, new LinearLayout(context), false);
		listView = (XListView) view.findViewById(R.id.listView);
		emptyText = (TextView) inflater.inflate(R.layout.view_empty, new ListView(context), false);
		emptyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts again from the first page. The reply is appended, which fills the adapter
				// that is empty while this view shows.
				offset = 0;
				getData();
			}
		});
		((ViewGroup) listView.getParent()).addView(emptyText);
		listView.setEmptyView(emptyText);
		
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		adapter = new MainBookAdapter(context, new ArrayList<Book>());
		listView.setAdapter(adapter);
		
		getData();
	}
	
	private void getData() {
		emptyText.setText( R.string.loading );
		dataList = new ArrayList<Book>();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, Object> requestMap = new HashMap<String, Object>();
					requestMap.put("offset", offset);
					requestMap.put("length", length);
					// Each argument, including "url", is added with getString. A key named offset
					// or length therefore replaces the paging values set above, and non-string
					// values are sent as null.
					if (bundle != null) {
						Set<String> keySet = bundle.keySet();
			            for (Iterator<String> iter = keySet.iterator(); iter.hasNext();) {
			                String key = iter.next();
			                requestMap.put(key, bundle.getString(key));
			            }
					}
					
					String str = new MainService().post(context, url, requestMap);
					JSONObject jo = new JSONObject(str);
					dataList = new JsonToModelList().analyze( jo.getString("msg"), Book.class );
					
					// handler is null once onDestroy has run.
					if (handler!=null) {
						handler.sendEmptyMessage(0);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					if (handler!=null) {
						handler.sendEmptyMessage(1);
					}
				}
			}
		}).start();
	}

	@Override
	public void onRefresh() {
		offset = 0;
		isPull = true;
		getData();
	}

	@Override
	public void onLoadMore() {
		isPull = false;
		getData();
	}
	
	public void onFinish() {
		isPull = false;
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime( format.format( new Date() ) );
		listView.refreshFinish(true);
	}
	
	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (adapter!=null) {
				if ( msg.what == 0 ) {
					// Moves by the page size, not by rows received: with length 10 the next load
					// more asks for offset 10 even if only 4 rows came back.
					offset += length;
					if ( isPull ) {
						adapter.replace(dataList);
					} else {
						adapter.add(dataList);
					}
				}
				if ( adapter.getCount()==0 ) {
					emptyText.setText( R.string.loadingNone );
				}
				onFinish();
			}
		}
	}
	
	/**
	 * Returns to the first page with an empty adapter. The next load appends, as isPull is false.
	 */
	public void clearAdapter() {
		offset = 0;
		isPull = false;
		adapter.clear();
	}
	
	/**
	 * Passes the flag straight to the adapter.
	 */
	public void setIsAdapterDelete(boolean b) {
		adapter.setDelete(b);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return view;
	}
	
	@Override
	public void onDestroy() {
		context = null;
		view = null;
		inflater = null;
		listView = null;
		emptyText = null;
		adapter = null;
		handler = null;
		dataList = null;
		url = null;
		bundle = null;
		format = null;
		super.onDestroy();
	}
	
}
