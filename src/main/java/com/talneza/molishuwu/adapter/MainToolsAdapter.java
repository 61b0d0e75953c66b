/*
 * Backs a list view with MainTools records, each row showing a time and a formatted totals string.
 * Rows are inflated once and then recycled. A ViewHolder stored in each row's tag lets later binds
 * skip the view lookups. add, replace and clear change the backing list and then call
 * notifyDataSetChanged so the list redraws.
 */
package com.talneza.molishuwu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.MainTools;

import java.util.ArrayList;
import java.util.List;

public class MainToolsAdapter extends BaseAdapter {

	/**
	 * Backing list for every row. After the constructor or replace, it is the caller's own list
	 * object, so add and clear then change that list too.
	 */
	private List<MainTools> dataList = new ArrayList<MainTools>();
	private Context context;
	private LayoutInflater inflater;
	private ViewHolder viewHolder;
	
	public MainToolsAdapter(Context context, List<MainTools> dataList) {
		this.context = context;
		this.dataList = dataList;
		inflater = LayoutInflater.from(context);
	}
	
	public final class ViewHolder {
		public TextView timeText;
		public TextView durationText;
	}
	
	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public MainTools getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView means no row is available for reuse, so a new row is inflated and its
		// holder attached. Otherwise the holder saved in the tag is taken back.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.activity_main_duration_adapter, new ListView(context), false);
			viewHolder.timeText = (TextView) convertView.findViewById(R.id.timeText);
			viewHolder.durationText = (TextView) convertView.findViewById(R.id.durationText);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.timeText.setText( dataList.get(position).getTime() );
		viewHolder.durationText.setText( String.format(context.getString(R.string.coinRecordPer), dataList.get(position).getTotals()) );
		return convertView;
	}
	
	public void add(List<MainTools> dataList) {
		this.dataList.addAll(dataList);
		
		notifyDataSetChanged();
	}
	
	public void replace(List<MainTools> dataList) {
		this.dataList = dataList;
		
		notifyDataSetChanged();
	}
	
	public void clear() {
		this.dataList.clear();
		
		notifyDataSetChanged();
	}
	
	public List<MainTools> getDataList() {
		return dataList;
	}
	
}
