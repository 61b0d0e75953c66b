/*
 * Adapts a list of GroupUser entries to a ListView that shows two entries per row, so row p
 * displays items 2p and 2p+1, and getCount returns half the list size rounded up. getView inflates
 * a two-slot row only when no recycled view is given, caches its children in a ViewHolder and
 * sizes both cover images once. On every call it rebinds each slot's nickname, portrait and click
 * handler. Tapping a slot's join area serializes that GroupUser to JSON and opens
 * GroupContentActivity with it under the "group" extra. getView, getCount and the
 * add/replace/clear methods all share dataList, and each of those three methods calls
 * notifyDataSetChanged.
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
import com.talneza.molishuwu.activity.GroupContentActivity;
import com.talneza.molishuwu.model.GroupUser;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class GroupUserAdapter extends BaseAdapter {
	private Context context = null;
	/**
	 * Scratch holder for the row currently being bound; it is only meaningful inside a single
	 * getView call.
	 */
	private ViewHolder viewHolder = null;
	private LayoutInflater inflater = null;
	private List<GroupUser> dataList = new ArrayList<GroupUser>();

	/** 显示用的图片加载控件 **/
	private DisplayImageOptions imageOptions;
	/** 图片加载对象 **/
	private ImageLoader imageLoader;
	/**
	 * Side length in pixels of both square cover images, fixed once in the constructor.
	 */
	private int portrait;

	/**
	 * The context must be an Activity, or the cast below throws ClassCastException. The list is
	 * kept by reference, so add and clear change the caller's list too.
	 */
	public GroupUserAdapter(Context context, List<GroupUser> dataList) {
		this.context = context;
		this.dataList = dataList;
		inflater = LayoutInflater.from(context);
		imageOptions = new ImageOptions().createRoundAvatarNoneOptions();
		imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, so it is initialized with the default
		// configuration only if nothing has done so already.
		if (!imageLoader.isInited()) {imageLoader.init(ImageLoaderConfiguration.createDefault(context));}
		DisplayUtil displayUtil = new DisplayUtil();
		int[] nums = displayUtil.GetDisplayWindow((Activity)context);
		// For example, a first value of 1080 gives 1080 * 0.20 = 216 pixels per side.
		portrait = (int) (nums[0] * 0.20);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// A throwaway ListView is the parent so the row root gets layout params for a list
			// item without being attached.
			convertView = inflater.inflate(R.layout.activity_group_adapter, new ListView(context), false);
			viewHolder.newText1 = (TextView) convertView.findViewById(R.id.newText1);;
			viewHolder.newText2 = (TextView) convertView.findViewById(R.id.newText2);;
			viewHolder.nameText1 = (TextView) convertView.findViewById(R.id.nameText1);
			viewHolder.nameText2 = (TextView) convertView.findViewById(R.id.nameText2);
			viewHolder.descriptionText1 = (TextView) convertView.findViewById(R.id.descriptionText1);
			viewHolder.descriptionText2 = (TextView) convertView.findViewById(R.id.descriptionText2);
			viewHolder.numText1 = (TextView) convertView.findViewById(R.id.numText1);
			viewHolder.numText2 = (TextView) convertView.findViewById(R.id.numText2);
			viewHolder.coverImg1 = (ImageView) convertView.findViewById(R.id.coverImg1);
			viewHolder.coverImg2 = (ImageView) convertView.findViewById(R.id.coverImg2);
			viewHolder.joinLayout1 = (LinearLayout) convertView.findViewById(R.id.joinLayout1);
			viewHolder.joinLayout2 = (LinearLayout) convertView.findViewById(R.id.joinLayout2);
			viewHolder.addLayout1 = (LinearLayout) convertView.findViewById(R.id.addLayout1);
			viewHolder.addLayout2 = (LinearLayout) convertView.findViewById(R.id.addLayout2);
			viewHolder.contentLayout1 = (RelativeLayout) convertView.findViewById(R.id.contentLayout1);
			viewHolder.contentLayout2 = (RelativeLayout) convertView.findViewById(R.id.contentLayout2);
			// The cast assumes each cover image sits directly in a RelativeLayout. Sizing happens
			// here because recycled views keep their params.
			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) viewHolder.coverImg1.getLayoutParams();
			params1.width = portrait;
			params1.height = portrait;
			viewHolder.coverImg1.setLayoutParams(params1);
			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) viewHolder.coverImg2.getLayoutParams();
			params2.width = portrait;
			params2.height = portrait;
			viewHolder.coverImg2.setLayoutParams(params2);
			convertView.setTag(viewHolder);
		} else {viewHolder = (ViewHolder) convertView.getTag();}
		// Row 3, for example, binds items 6 and 7.
		final int index = position * 2;
		// Recycled rows may have had a slot hidden, so visibility is reset on every bind.
		viewHolder.contentLayout1.setVisibility(View.VISIBLE);
		viewHolder.addLayout1.setVisibility(View.INVISIBLE);
		viewHolder.nameText1.setText(dataList.get(index).getNickname());
		// A new listener is set on every bind so a recycled row never opens the item it showed
		// before.
		viewHolder.joinLayout1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, GroupContentActivity.class);
				// The item is fetched when the click happens, so after replace() it reads the new
				// list at the same index.
				intent.putExtra("group", JSON.toJSONString(dataList.get(index)));
				context.startActivity(intent);
			}
		});
		// The image URL is the appIpUpload string resource followed by the user's portrait path.
		imageLoader.displayImage(context.getString(R.string.appIpUpload) + dataList.get(index).getPortraitUser(), viewHolder.coverImg1, imageOptions);
		// 每行两个, 第二个
		final int index2 = index + 1;
		viewHolder.addLayout2.setVisibility(View.INVISIBLE);
		// With an odd count, the last row has no second item. For 5 items, row 2 shows item 4, and
		// the second slot stays INVISIBLE so the first slot keeps its position.
		if (index2 < dataList.size()) {
			viewHolder.contentLayout2.setVisibility(View.VISIBLE);
			viewHolder.nameText2.setText(dataList.get(index2).getNickname());
			viewHolder.joinLayout2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context, GroupContentActivity.class);
					intent.putExtra("group", JSON.toJSONString(dataList.get(index2)));
					context.startActivity(intent);
				}
			});
			imageLoader.displayImage(context.getString(R.string.appIpUpload) + dataList.get(index2).getPortraitUser(), viewHolder.coverImg2, imageOptions);
		} else {viewHolder.contentLayout2.setVisibility(View.INVISIBLE);}
		return convertView;
	}

	/**
	 * 4 items give 2 rows, 5 give 3, and an empty list gives 0.
	 */
	public int getCount() {return dataList.size() % 2 == 0 ? dataList.size() / 2 : dataList.size() / 2 + 1;}
	/**
	 * Rows themselves are not selectable; taps go only to each slot's join layout.
	 */
	public boolean isEnabled(int position) {return false;}
	public GroupUser getItem(int position) {return dataList.get(position);}
	public long getItemId(int position) {return 0;}
	public void add(List<GroupUser> data) {dataList.addAll(data);notifyDataSetChanged();}
	/**
	 * The reference is swapped, so later add and clear act on the new list.
	 */
	public void replace(List<GroupUser> data) {dataList = data;notifyDataSetChanged();}
	public void clear() {dataList.clear();notifyDataSetChanged();}
	public List<GroupUser> getDataList() {return dataList;}

	/**
	 * Child views of one two-slot row, stored as the row's tag so recycling skips findViewById.
	 */
	public final class ViewHolder {
		public TextView newText1;
		public TextView newText2;
		public TextView nameText1;
		public TextView nameText2;
		public TextView descriptionText1;
		public TextView descriptionText2;
		public TextView numText1;
		public TextView numText2;
		public ImageView coverImg1;
		public ImageView coverImg2;
		public LinearLayout joinLayout1;
		public LinearLayout joinLayout2;
		public LinearLayout addLayout1;
		public LinearLayout addLayout2;
		public RelativeLayout contentLayout1;
		public RelativeLayout contentLayout2;
	}
}
