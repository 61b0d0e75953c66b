/*
 * Binds FriendInfoComment records to rows, one comment per row, showing a title, time string,
 * nickname, comment text and a star rating. Rows are recycled through a ViewHolder kept in the
 * view tag, and add, replace and clear change the data and redraw.
 */
package com.talneza.molishuwu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.FriendInfoComment;

import java.util.ArrayList;
import java.util.List;

/**
 * Display only: no click handling is set on any row.
 */
public class MainCreaterCommenAdapter extends BaseAdapter {

	private Context context = null;
	private ViewHolder viewHolder = null;
	private LayoutInflater inflater = null;
	/**
	 * After construction this holds the caller's list reference, so add and clear modify that same
	 * list.
	 */
	private List<FriendInfoComment> dataList = new ArrayList<FriendInfoComment>();


	public MainCreaterCommenAdapter(Context context, List<FriendInfoComment> dataList) {
		this.context = context;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(context);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.activity_main_creater_comment_adapter, new ListView(this.context), false);
			viewHolder.subCommentTitleText = (TextView) convertView.findViewById(R.id.subCommentTitleText);
			viewHolder.subCommentTimeText = (TextView) convertView.findViewById(R.id.subCommentTimeText);
			viewHolder.subCommentNickText = (TextView) convertView.findViewById(R.id.subCommentNickText);
			viewHolder.subCommentContentText = (TextView) convertView.findViewById(R.id.subCommentContentText);
			viewHolder.subCommentRateBar = (RatingBar) convertView.findViewById(R.id.subCommentRateBar);
			// Set once when the row is created. The five-line minimum carries over when the row is
			// reused, so short comments still take the same height.
			viewHolder.subCommentContentText.setMinLines(5);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.subCommentTitleText.setText(this.dataList.get(position).getTitle());
		viewHolder.subCommentTimeText.setText(this.dataList.get(position).getTimeStr());
		viewHolder.subCommentNickText.setText(this.dataList.get(position).getNickname());
		viewHolder.subCommentContentText.setText(this.dataList.get(position).getComment());
		// The score goes straight to setRating; how many stars fill depends on the bar's own star
		// count and step size.
		viewHolder.subCommentRateBar.setRating(this.dataList.get(position).getScore());
		return convertView;
	}

	@Override
	public int getCount() {
		return this.dataList.size();
	}

	@Override
	public boolean isEnabled(int position) {
		// Enabled rows let the list report taps, though this adapter sets no listener.
		return true;
	}

	@Override
	public FriendInfoComment getItem(int position) {
		return this.dataList.get(position);
	}

	@Override
	public long getItemId(int posiiton) {
		return 0;
	}

	// 添加数据 
	public void add(List<FriendInfoComment> dataList) {
		this.dataList.addAll(dataList);
		notifyDataSetChanged();
	}

	// 替换数据 
	public void replace(List<FriendInfoComment> dataList) {
		this.dataList = dataList;
		notifyDataSetChanged();
	}

	// 清除数据 
	public void clear() {
		this.dataList.clear();
		notifyDataSetChanged();
	}

	// 获取数据
	public List<FriendInfoComment> getDataList() {
		return this.dataList;
	}

	// 承载视图
	public final class ViewHolder {
		public TextView subCommentTitleText;
		public TextView subCommentTimeText;
		public TextView subCommentNickText;
		public TextView subCommentContentText;
		public RatingBar subCommentRateBar;
	}

}
