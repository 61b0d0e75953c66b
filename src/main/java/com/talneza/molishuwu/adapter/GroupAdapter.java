/*
 * Lays out groups as tiles, two per list row, together with an add-group tile. getCount halves the
 * list size, rounding up, and getView maps row n to list indexes 2n and 2n+1, filling each half of
 * the row on its own. The last element of dataList is never drawn as a group: its slot shows the
 * add tile, which opens GroupAddActivity. Any other index inside the list shows the group's name,
 * description, getNum value, an unread badge and a cover image. Tapping such a tile opens
 * GroupContentActivity with the group serialized to JSON, and an index past the end hides both
 * layouts of that half. Cover size comes from the screen width measured once in the constructor.
 */
package com.talneza.molishuwu.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.talneza.molishuwu.R;
import com.talneza.molishuwu.activity.GroupAddActivity;
import com.talneza.molishuwu.activity.GroupContentActivity;
import com.talneza.molishuwu.model.Group;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter extends BaseAdapter {
	private Context context = null;
	private ViewHolder viewHolder = null;
	private LayoutInflater inflater = null;
	/**
	 * After construction this is the caller's own list object, so add and clear change that same
	 * list.
	 */
	private List<Group> dataList = new ArrayList<Group>();
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	/**
	 * Side length in pixels of both cover images, one fifth of the screen width.
	 */
	private int portrait;
	
	public GroupAdapter(Context context, List<Group> dataList) {
		super();
		this.context = context;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(context);
		this.imageOptions = new ImageOptions().createRoundAvatarNoneOptions();
		this.imageLoader = ImageLoader.getInstance();
		if (!this.imageLoader.isInited()) {
			this.imageLoader.init(ImageLoaderConfiguration.createDefault(this.context));
		}
		DisplayUtil displayUtil = new DisplayUtil();
		// Context must be an Activity. The first element of GetDisplayWindow's result is used as
		// the screen width; for 1080 the cover side becomes 1080 * 0.2 = 216, truncated to an int.
		int screenWidth = (displayUtil.GetDisplayWindow((Activity) this.context))[0];
		this.portrait = (int) (screenWidth * 0.2);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			this.viewHolder = new ViewHolder();
			convertView = this.inflater.inflate(R.layout.activity_group_adapter, new ListView(this.context), false);
			this.viewHolder.newText1 = (TextView) convertView.findViewById(R.id.newText1);
			this.viewHolder.newText2 = (TextView) convertView.findViewById(R.id.newText2);
			this.viewHolder.nameText1 = (TextView) convertView.findViewById(R.id.nameText1);
			this.viewHolder.nameText2 = (TextView) convertView.findViewById(R.id.nameText2);
			this.viewHolder.descriptionText1 = (TextView) convertView.findViewById(R.id.descriptionText1);
			this.viewHolder.descriptionText2 = (TextView) convertView.findViewById(R.id.descriptionText2);
			this.viewHolder.numText1 = (TextView) convertView.findViewById(R.id.numText1);
			this.viewHolder.numText2 = (TextView) convertView.findViewById(R.id.numText2);
			this.viewHolder.coverImg1 = (ImageView) convertView.findViewById(R.id.coverImg1);
			this.viewHolder.coverImg2 = (ImageView) convertView.findViewById(R.id.coverImg2);
			this.viewHolder.joinLayout1 = (LinearLayout) convertView.findViewById(R.id.joinLayout1);
			this.viewHolder.joinLayout2 = (LinearLayout) convertView.findViewById(R.id.joinLayout2);
			this.viewHolder.addLayout1 = (LinearLayout) convertView.findViewById(R.id.addLayout1);
			this.viewHolder.addLayout2 = (LinearLayout) convertView.findViewById(R.id.addLayout2);
			this.viewHolder.contentLayout1 = (RelativeLayout) convertView.findViewById(R.id.contentLayout1);
			this.viewHolder.contentLayout2 = (RelativeLayout) convertView.findViewById(R.id.contentLayout2);
			// The covers are made square at the portrait size only when a row is first inflated;
			// recycled rows keep these params.
			RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) this.viewHolder.coverImg1.getLayoutParams();
			lp1.width = this.portrait;
			lp1.height = this.portrait;
			this.viewHolder.coverImg1.setLayoutParams(lp1);
			RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) this.viewHolder.coverImg2.getLayoutParams();
			lp2.width = this.portrait;
			lp2.height = this.portrait;
			this.viewHolder.coverImg2.setLayoutParams(lp2);
			convertView.setTag(viewHolder);
		}else{
			this.viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Row n covers list indexes 2n and 2n+1. With 5 items, row 1 shows indexes 2 and 3 as
		// groups, and row 2 puts the add tile at index 4 and blanks index 5.
		final int p1 = position * 2;
		// This equality is tested before the bounds check, so index size-1 always gets the add
		// tile instead of group content, even when it holds a group.
		if (p1 == this.dataList.size() - 1) {
			// INVISIBLE rather than GONE keeps the space this half occupies, so the other half of
			// the row stays in place.
			this.viewHolder.contentLayout1.setVisibility(View.INVISIBLE);
			this.viewHolder.addLayout1.setVisibility(View.VISIBLE);
			this.viewHolder.addLayout1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(context, GroupAddActivity.class));
				}
			});
		}else if(p1 < this.dataList.size()){
			this.viewHolder.contentLayout1.setVisibility(View.VISIBLE);
			this.viewHolder.addLayout1.setVisibility(View.INVISIBLE);
			this.viewHolder.nameText1.setText(this.dataList.get(p1).getGroupName());
			this.viewHolder.descriptionText1.setText(this.dataList.get(p1).getDescription());
			this.viewHolder.numText1.setText(this.dataList.get(p1).getNum()+"");
			if(this.dataList.get(p1).getNewMessageNum()>0){
				// The badge is capped at two digits: 150 unread messages shows as 99.
				this.viewHolder.newText1.setText((this.dataList.get(p1).getNewMessageNum()>99?99:this.dataList.get(p1).getNewMessageNum())+"");
				this.viewHolder.newText1.setVisibility(View.VISIBLE);
			}else{
				// Hiding the badge here clears a count left on a recycled row.
				this.viewHolder.newText1.setVisibility(View.GONE);
			}
			this.viewHolder.joinLayout1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(GroupAdapter.this.context,GroupContentActivity.class);
					// The whole Group goes to the next screen as a fastjson string under the key
					// "group".
					intent.putExtra("group", JSON.toJSONString(GroupAdapter.this.dataList.get(p1)));
					GroupAdapter.this.context.startActivity(intent);
				}
			});
			this.imageLoader.displayImage(context.getString(R.string.appIpUpload)+this.dataList.get(p1).getImg(), this.viewHolder.coverImg1, this.imageOptions);
		}else{
			// Reached only on the last row of an odd-sized list; with 3 items, row 1 has p1 = 2 as
			// the add tile and p2 = 3 lands here.
			this.viewHolder.contentLayout1.setVisibility(View.INVISIBLE);
			this.viewHolder.addLayout1.setVisibility(View.INVISIBLE);
		}
		
		// The right half repeats the left half's three cases for index 2n+1.
		final int p2 = position * 2 + 1;
		if (p2 == this.dataList.size() - 1) {
			this.viewHolder.contentLayout2.setVisibility(View.INVISIBLE);
			this.viewHolder.addLayout2.setVisibility(View.VISIBLE);
			this.viewHolder.addLayout2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(context, GroupAddActivity.class));
				}
			});
		}else if(p2 < this.dataList.size()){
			this.viewHolder.contentLayout2.setVisibility(View.VISIBLE);
			this.viewHolder.addLayout2.setVisibility(View.INVISIBLE);
			this.viewHolder.nameText2.setText(this.dataList.get(p2).getGroupName());
			this.viewHolder.descriptionText2.setText(this.dataList.get(p2).getDescription());
			this.viewHolder.numText2.setText(this.dataList.get(p2).getNum()+"");
			if(this.dataList.get(p2).getNewMessageNum()>0){
				this.viewHolder.newText2.setText((this.dataList.get(p2).getNewMessageNum()>99?99:this.dataList.get(p2).getNewMessageNum())+"");
				this.viewHolder.newText2.setVisibility(View.VISIBLE);
			}else{
				this.viewHolder.newText2.setVisibility(View.GONE);
			}
			this.viewHolder.joinLayout2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(GroupAdapter.this.context,GroupContentActivity.class);
					intent.putExtra("group", JSON.toJSONString(GroupAdapter.this.dataList.get(p2)));
					GroupAdapter.this.context.startActivity(intent);
				}
			});
			this.imageLoader.displayImage(context.getString(R.string.appIpUpload)+this.dataList.get(p2).getImg(), this.viewHolder.coverImg2, this.imageOptions);
		}else{
			this.viewHolder.contentLayout2.setVisibility(View.INVISIBLE);
			this.viewHolder.addLayout2.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
	
	@Override
	public int getCount() {
		// Rounds up so an odd count still gets a row for its last element: 4 items give 2 rows and
		// 5 items give 3.
		return this.dataList.size() % 2 == 0 ? this.dataList.size() / 2 : this.dataList.size() / 2 + 1;
	}
	
	/**
	 * The argument is used directly as a list index, while each row position covers two indexes.
	 */
	@Override
	public Group getItem(int location) {
		return this.dataList.get(location);
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Whole rows are not selectable; clicks reach only the tile layouts' own listeners.
		return false;
	}
	
	//add
	public void add(List<Group> information) {
		this.dataList.addAll(information);
		notifyDataSetChanged();
	}
	
	//replace
	public void replace(List<Group> information) {
		// Swaps the reference without copying; the next getCount is computed from the new list.
		this.dataList = information;
		notifyDataSetChanged();
	}
	
	//clear
	public void clear() {
		this.dataList.clear();
		notifyDataSetChanged();
	}
	
	public List<Group> getDataList() {
		return dataList;
	}

	public final class ViewHolder {
		public ImageView coverImg1;
		public ImageView coverImg2;
		public TextView nameText1;
		public TextView nameText2;
		public TextView descriptionText1;
		public TextView descriptionText2;
		public TextView numText1;
		public TextView numText2;
		public TextView newText1;
		public TextView newText2;
		public LinearLayout joinLayout1;
		public LinearLayout joinLayout2;
		public LinearLayout addLayout1;
		public LinearLayout addLayout2;
		public RelativeLayout contentLayout1;
		public RelativeLayout contentLayout2;
	}
}
