/*
 * Lets the user search books by name and returns a chosen book id to the calling screen. The
 * search icon or a pull-to-refresh resets offset to zero and marks the request as a refresh, while
 * a load-more keeps offset and appends. getData runs the POST on a background thread, stores the
 * parsed books in dataList and signals MyHandler on the main looper. The handler replaces or
 * appends the adapter contents, advances offset by length and switches between the list and the
 * empty text. isGetting blocks overlapping requests until onFinish clears it.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.adapter.MainBookCreatePreviewAdapter;
import com.talneza.molishuwu.model.Book;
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

public class MainGroupContentSearchActivity extends BaseActivityFragment implements IXListViewListener
{
	/**
	 * Page size sent with each request, and the step by which offset advances after a successful
	 * page.
	 */
	private int length = 10;
	private List<Book> dataList = new ArrayList<Book>();
	/**
	 * isRefresh chooses replace versus append when results arrive; isGetting is true from the
	 * start of a request until onFinish, and while it is set getData ignores further calls.
	 */
	private boolean isRefresh, isGetting;
	/**
	 * Index of the first result to request: zero for a new search, then 10, 20 and so on as pages
	 * arrive.
	 */
	private int offset;
	
	private Context context;
	private SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
	private MainBookCreatePreviewAdapter adapter;
	private InputMethodManager imm;
	private String search;
	private EditText searchEdit;
	private ImageView searchImg;
	private MyHandler handler;

	private XListView listView;
	private TextView emptyText;

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_main_group_content_search);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        
        ((TextView) findViewById(R.id.titleText)).setText(R.string.MainGroupContentSearchTitle);
	    findViewById(R.id.returnBtn).setOnClickListener(new OnClickListener()
	    {
			public void onClick(View v)
			{
				finish();
			}
	    });
	    TextView otherText = (TextView) findViewById(R.id.otherText);
	    otherText.setText(R.string.no);
	    otherText.setOnClickListener(new OnClickListener()
	    {
			public void onClick(View v)
			{
				// Result code 1 with no intent data, unlike searchFinish, which attaches a moliID
				// extra.
				setResult(1);
				finish();
			}
	    });
	    
	    context = this;
		handler = new MyHandler(Looper.myLooper());
	    imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    
	    searchEdit = (EditText) findViewById(R.id.searchEdit);
	    searchImg = (ImageView) findViewById(R.id.searchImg);
	    searchImg.setOnClickListener(new OnClickListener()
	    {
			public void onClick(View v)
			{
				search = searchEdit.getText().toString().trim();
				// Empty or whitespace-only input is ignored, so no request is sent and the list
				// stays as it is.
				if (!search.equals(""))
				{
					offset = 0;
					isRefresh = true;
        			getData();
				}
			}
	    });
	    
	    listView = (XListView) findViewById(R.id.listView);
		emptyText = (TextView) findViewById(R.id.emptyText);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		adapter = new MainBookCreatePreviewAdapter(context, new ArrayList<Book>(), true);
		listView.setAdapter(adapter);
	    
	    // Forces the keyboard open on the search field 100 ms after creation rather than directly
	    // inside onCreate.
	    listView.postDelayed(new Runnable()
	    {
			public void run()
			{
		    	imm.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED);
			}
		}, 100);
    }
	
	public void getData()
	{
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
		
		// Calls made while a request is running are dropped, but the keyboard is still hidden
		// first.
		if (!isGetting)
		{
			isGetting = true;
			emptyText.setText(R.string.loading);
			// Tapping the status text requests again from the first page.
			emptyText.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					offset = 0;
					getData();
				}
			});
			
			dataList = new ArrayList<Book>();
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("offset", offset);
						map.put("length", length);
						map.put("bookName", search);
						MainService service = new MainService();
						String msg = service.post(context, "/data/moli/searchMoliBookNameAll", map);
						// The reply must be a JSON object whose msg field holds the book list; any
						// exception from the network call or the parsing sends 9999 instead of 1.
						dataList = new JsonToModelList().analyze(new JSONObject(msg).getString("msg"), Book.class);
						// handler is set to null in onDestroy, so a reply that arrives after the
						// screen closes sends no message.
						if (handler != null)
						{
							handler.sendEmptyMessage(1);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						if (handler != null)
						{
							handler.sendEmptyMessage(9999);
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * Returns the chosen id to the caller under the key moliID with result code 1 and closes the
	 * search.
	 */
	public void searchFinish(String moliID)
	{
		Intent intent = new Intent();
		intent.putExtra("moliID", moliID);
		setResult(1, intent);
		finish();
	}
	
	public void onRefresh()
	{
		offset = 0;
		isRefresh = true;
		getData();
	}

	public void onLoadMore()
	{
		isRefresh = false;
		getData();
	}
	
	/**
	 * Runs after every reply, success or failure; it re-enables getData and closes the pull header
	 * and footer, stamping them with the current time.
	 */
	public void onFinish()
	{
		isGetting = false;
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(format.format(new Date()));
		listView.refreshFinish(true);
	}
	
	@Override
	protected void onPause()
	{
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		context = null;
		dataList = null;
		imm = null;
		search = null;
		searchEdit = null;
		searchImg = null;
		handler = null;
		listView = null;
		emptyText = null;
		
		setContentView(R.layout.view_null);
		super.onDestroy();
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
			if (adapter != null)
			{
				// Only a success message (1) advances offset and changes the list; a failure
				// (9999) leaves both alone but still updates visibility and calls onFinish.
				// Example: after the first page, offset goes from 0 to 10, so the next load-more
				// requests results from 10 onward.
				if (msg.what == 1)
				{
					offset += length;
					if (isRefresh)
					{
						adapter.replace(dataList);
					}
					else
					{
						adapter.add(dataList);
					}
				}
				// With no books, the list is hidden and the status text shows the no-results
				// message.
				if (adapter.getCount() == 0)
				{
					listView.setVisibility(View.GONE);
					emptyText.setVisibility(View.VISIBLE);
					emptyText.setText(R.string.loadingNone);
				}
				else
				{
					listView.setVisibility(View.VISIBLE);
					emptyText.setVisibility(View.GONE);
				}
				onFinish();
			}
		}
	}
}
