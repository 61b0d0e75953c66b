/*
 * Lists creators from a server path passed in through newInstance, with pull-to-refresh and load
 * more. getData sends offset, length, the app's language ID and every argument on a background
 * thread. The isGetting flag lets only one request run at a time. MyHandler applies the parsed
 * page on the creating thread's looper, and onFinish clears isGetting so the next refresh or load
 * can start. The view is built once in onCreate and returned by onCreateView. onDestroy nulls the
 * fields, which the handler and adapter checks rely on.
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
import com.talneza.molishuwu.adapter.MainCreaterAdapter;
import com.talneza.molishuwu.model.Creater;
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

public class MainCreaterFragment extends Fragment implements XListView.IXListViewListener {

	private View view;
	private Context context;
	private LayoutInflater inflater;
	private XListView listView;
	private TextView emptyText;
	private MainCreaterAdapter adapter;
	private MyHandler handler;
	
	private List<Creater> dataList = new ArrayList<Creater>();
	private boolean isPull;
	private int length = 10;
	private int offset;
	
	private String url;
	private Bundle bundle;
	
	private String languageID;
	/**
	 * True from the start of a request until onFinish runs in the handler. A failed request also
	 * clears it, since message 1 reaches onFinish too.
	 */
	private boolean isGetting;
	
	public static MainCreaterFragment newInstance(String url, Bundle b) {
		MainCreaterFragment f = new MainCreaterFragment();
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
		
		// Read once from resources and sent as languageID with every request.
		languageID = getString(R.string.appLanguageID);
		bundle = getArguments();
		if (bundle != null) {
			url = bundle.getString("url");
		} 
		
		view = inflater.inflate(R.layout.activity_main_creater_fragment, new LinearLayout(context), false);
		listView = (XListView) view.findViewById(R.id.listView);
		// An empty, non-selectable header placed above the rows; list positions in this view
		// therefore count it.
		listView.addHeaderView(new View(context), null, false);
		emptyText = (TextView) inflater.inflate(R.layout.view_empty, new ListView(context), false);
		emptyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retries through the isGetting gate with the current offset and the last isPull
				// value. If the last call was a refresh, the reply replaces the rows; otherwise it
				// is appended.
				getData();
			}
		});
		((ViewGroup) listView.getParent()).addView(emptyText);
		listView.setEmptyView(emptyText);
		
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		adapter = new MainCreaterAdapter(context, new ArrayList<Creater>());
		listView.setAdapter(adapter);
		
		getData();
	}
	
	private void getData() {
		if ( !isGetting ) {
			isGetting = true;
			emptyText.setText( R.string.loading );
			dataList = new ArrayList<Creater>();
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Map<String, Object> requestMap = new HashMap<String, Object>();
						requestMap.put("offset", offset);
						requestMap.put("length", length);
						requestMap.put("languageID", languageID);
						// Arguments are copied after languageID using getString. An argument of
						// the same name therefore replaces it, and non-string values are sent as
						// null.
						if (bundle != null) {
							Set<String> keySet = bundle.keySet();
				            for (Iterator<String> iter = keySet.iterator(); iter.hasNext();) {
				                String key = iter.next();
				                requestMap.put(key, bundle.getString(key));
				            }
						}
						
						String str = new MainService().post(context, url, requestMap);
						JSONObject jo = new JSONObject(str);
						dataList = new JsonToModelList().analyze( jo.getString("msg"), Creater.class );
						
						// the view may have been destroyed while loading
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
	}

	@Override
	public void onRefresh() {
		// 上一次加载还没回来
		if (isGetting) {
			return;
		}
		// Reset only after the gate, so a refresh ignored during a load leaves paging where it
		// was.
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
	
	public void onFinish() {
		isGetting = false;
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime( new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format( new Date() ) );
		listView.refreshFinish(true);
	}
	
	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// adapter is null after onDestroy, so a reply arriving later is dropped.
			if (adapter==null) {
				return;
			}
			
			if ( msg.what == 0 ) {
				// Advances by the page size: with length 10, two successful loads leave offset at
				// 20.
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
	
	public void clearAdapter() {
		offset = 0;
		isPull = false;
		adapter.clear();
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
		super.onDestroy();
	}
	
}
