/*
 * Shows the user's friend list in a self-contained view with pull-to-refresh and paging. getData
 * posts offset and length on a background thread, stores the parsed Friend list in dataList and
 * signals MyHandler. MyHandler runs on the looper of the creating thread and merges the page into
 * the adapter. isPull chooses between replacing the rows (refresh) and appending them (load more).
 * offset advances by the number of rows actually received.
 */
package com.talneza.molishuwu.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.adapter.FriendAddedAdapter;
import com.talneza.molishuwu.model.Friend;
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

public class FriendAddedFragment extends RelativeLayout implements XListView.IXListViewListener {

	private View view;
	private Context context;
	private LayoutInflater inflater;
	private XListView listView;
	private TextView emptyText;
	private FriendAddedAdapter adapter;
	private MyHandler handler;
	
	private List<Friend> dataList = new ArrayList<Friend>();
	private boolean isPull;
	private int length = 10;
	/**
	 * Position of the next page to request; a refresh or reset puts it back to 0.
	 */
	private int offset;
	
	public FriendAddedFragment(Context context) {
		super(context);
		
		this.context = context;
		InitView();
	}
	
	private void InitView() {
		inflater = LayoutInflater.from(context);
		handler = new MyHandler(Looper.myLooper());
		
		// Inflated without attaching, then added to this layout with full-size layout params.
		view = inflater.inflate(R.layout.activity_friend_fragment, new RelativeLayout(context), false);
		this.addView(view, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		listView = (XListView) view.findViewById(R.id.listView);
		emptyText = (TextView) inflater.inflate(R.layout.view_empty, new ListView(context), false);
		// Retries with the current offset. Outside a refresh in flight isPull is false, so the
		// reply is appended.
		emptyText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getData();
			}
		});
		((ViewGroup) listView.getParent()).addView(emptyText);
		listView.setEmptyView(emptyText);
		
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		
		adapter = new FriendAddedAdapter(context, new ArrayList<Friend>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
			}
		});
		
		getData();
	}
	
	public void getData() {
		emptyText.setText( R.string.loading );
		// Reset before each request. The worker thread then assigns the parsed list, which the
		// handler reads only after message 0.
		dataList = new ArrayList<Friend>();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, Object> requestMap = new HashMap<String, Object>();
					requestMap.put("offset", offset);
					requestMap.put("length", length);
					
					// Runs off the main thread. Any failure in the request or in reading the "msg"
					// field ends in message 1, which only updates the empty text and stops the
					// list indicators.
					String str = new MainService().post(context, "/data/friend/friendList", requestMap);
					JSONObject jo = new JSONObject(str);
					dataList = new JsonToModelList().analyze( jo.getString("msg"), Friend.class );
					
					handler.sendEmptyMessage(0);
					
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}
	
	public void reset() {
		offset = 0;
		adapter.clear();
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
			
			if ( msg.what == 0 ) {
				// Advances by the number of rows received: with offset 0 and 7 friends returned,
				// the next load more asks for offset 7.
				offset += dataList.size();
				if ( isPull ) {
					adapter.replace(dataList);
				} else {
					adapter.add(dataList);
				}
			}
			// Runs for both success and failure, so an empty result or a failed first load shows
			// the no-data text.
			if ( adapter.getCount()==0 ) {
				emptyText.setText( R.string.loadingNone );
			}
			onFinish();
		}
	}
	
	
}
