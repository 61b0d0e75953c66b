/*
 * Shows a paged list of hotspot items from the server, opens a detail screen for a tapped item and
 * toggles a delete mode on the adapter from the title bar icon. getData posts offset and length on
 * a background thread, parses the reply into dataList and messages MyHandler on the main looper.
 * The handler replaces or appends the adapter contents depending on isPull, advances offset and
 * calls onFinish. The first page loads at the end of onCreate; after that, pull-to-refresh,
 * load-more and a tap on the empty text start further requests.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.talneza.molishuwu.R;
import com.talneza.molishuwu.adapter.MainHotAdapter;
import com.talneza.molishuwu.model.MainHotMyself;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.weidgets.XListView;
import com.talneza.molishuwu.weidgets.XListView.IXListViewListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MainHotActivity extends BaseActivity implements IXListViewListener
{
	private List<MainHotMyself> dataList = new ArrayList<MainHotMyself>();
	/**
	 * True only for a request started by onRefresh; onFinish clears it, so all other requests
	 * append.
	 */
	private boolean isPull;
	private boolean isGetting;
	private int offset;
	private int length = 10;
	
	private SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
	private Context context;
	private LayoutInflater inflater;
	private MainHotAdapter adapter;
	private ImageView otherImg;
	private MyHandler handler;

	private XListView listView;
	private TextView emptyText;

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_xlistview);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        
	    findViewById(R.id.returnBtn).setOnClickListener(new OnClickListener()
	    {
			public void onClick(View v)
			{
				finish();
			}
	    });
	    
	    ((TextView) findViewById(R.id.titleText)).setText(R.string.MainSettingHot);
	    
	    context = this;
	    inflater = LayoutInflater.from(context);
	    handler = new MyHandler(Looper.myLooper());
	    
	    otherImg = (ImageView) findViewById(R.id.otherImg);
	    listView = (XListView) findViewById(R.id.listView);
	    // Inflated with a temporary ListView as parent only for layout parameters, then added
	    // beside the list and registered as its empty view, so it shows whenever the adapter has
	    // no items.
	    emptyText = (TextView) inflater.inflate(R.layout.view_empty, new ListView(context), false);
	    emptyText.setOnClickListener(new OnClickListener()
	    {
			public void onClick(View v)
			{
				// Retries from the first page; isPull is false here, so the results are appended
				// to the adapter's current items.
				offset = 0;
				getData();
			}
	    });
	    ((ViewGroup) listView.getParent()).addView(emptyText);
		listView.setEmptyView(emptyText);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
	    adapter = new MainHotAdapter(this, new ArrayList<MainHotMyself>());
	    listView.setAdapter(adapter);
	    listView.setOnItemClickListener(new OnItemClickListener()
	    {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(context, MainHotDisplayActivity.class);
				// The position is shifted down by one before indexing the adapter, so list row 1
				// maps to item 0; the item is passed on as a JSON string extra.
				intent.putExtra("mainHotMyself", JSON.toJSONString(adapter.getItem(position - 1)));
				startActivity(intent);
			}
		});
	    
	    otherImg.setImageResource(R.drawable.book_record_delete_close);
	    otherImg.setOnClickListener(new OnClickListener()
	    {
			public void onClick(View v)
			{
				// The icon tracks the adapter's delete mode: the closed icon when it is off, the
				// open icon when it is on.
				if (adapter.isDelete())
				{
					otherImg.setImageResource(R.drawable.book_record_delete_close);
					adapter.setDelete(false);
				}
				else
				{
					otherImg.setImageResource(R.drawable.book_record_delete_open);
					adapter.setDelete(true);
				}
			}
		});
	    
	    getData();
    }
	
	private void getData()
	{
		// Only one request runs at a time; isGetting stays true until onFinish.
		if (isGetting)
		{
			return;
		}
		isGetting = true;
		emptyText.setText(R.string.loading);
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("offset", offset);
					map.put("length", length);
					MainService service = new MainService();
					String msg = service.post(context, "/data/moli/getMoliUserImageHotspot", map);
					// The reply's msg field holds the item list; any network or parse exception
					// sends 9999 instead of 0.
					dataList = new JsonToModelList().analyze(new JSONObject(msg).getString("msg"), MainHotMyself.class);
					handler.sendEmptyMessage(0);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					handler.sendEmptyMessage(9999);
				}
			}
		}).start();
	}

	public void onRefresh()
	{
		// Also checked here so that a pull during a running request does not reset offset or flip
		// isPull under it.
		if (isGetting)
		{
			return;
		}
		offset = 0;
		isPull = true;
		getData();
	}

	public void onLoadMore()
	{
		if (isGetting)
		{
			return;
		}
		isPull = false;
		getData();
	}
	
	private void onFinish()
	{
		isPull = false;
		isGetting = false;
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(format.format(new Date()));
		listView.refreshFinish(true);
	}
	
	private class MyHandler extends Handler
	{
		public MyHandler(Looper looper)
		{
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Only success (0) advances offset by length, for example from 0 to 10 after the first
			// page; on 9999 the list and offset stay unchanged, but onFinish still runs.
			if (msg.what == 0)
			{
				offset += length;
				if (isPull)
				{
					adapter.replace(dataList);
				}
				else
				{
					adapter.add(dataList);
				}
			}
			if (adapter.getCount() == 0)
			{
				// With no items, the empty view shows the no-results text instead of the loading
				// text.
				emptyText.setText(R.string.loadingNone);
			}
			onFinish();
		}
	}
}
