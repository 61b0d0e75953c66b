/*
 * Lists subscribed users with their avatar, nickname and a time string. getView reuses row views
 * through a ViewHolder kept in the view tag. Avatars load through the shared ImageLoader
 * singleton, which the constructor initialises if needed, using options built by
 * createEllipseAvatarOptions.
 */
package com.talneza.molishuwu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.UserInfo;
import com.talneza.molishuwu.util.ImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**************************************************
 * 订阅列表
 **************************************************/

public class MainSettingSubscribeAdapter extends BaseAdapter {

	private Context context;												// 上下文
	private LayoutInflater inflater;										// 布局填充器
	private ViewHolder viewHolder;											// 视图容器
	/**
	 * Holds the caller's list after construction or replace, so add and clear change that list.
	 */
	private List<UserInfo> dataList = new ArrayList<UserInfo>();			// 数据集合
	private DisplayImageOptions imageOptions;								// 显示选项
	private ImageLoader imageLoader;										// 图片加载器
	
	//******************************************************************************************
	
	/**
	 * 初始化
	 * 
	 * @param context
	 * @param dataList
	 */
	public MainSettingSubscribeAdapter(Context context, List<UserInfo> dataList) {
		super();
		this.context = context;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(context);
		this.imageOptions = new ImageOptions().createEllipseAvatarOptions(5);
		this.imageLoader = ImageLoader.getInstance();
		if (!this.imageLoader.isInited()) {
			this.imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}
	}
	
	/**
	 * 获取View
	 * 
	 * @param position
	 * @param convertView
	 * @param parent
	 * @return
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// 初始化视图
		if (convertView == null) {
			this.viewHolder = new ViewHolder();
			convertView = this.inflater.inflate(R.layout.activity_main_subscribe_adapter, new ListView(this.context), false);
			this.viewHolder.coverImg = (ImageView) convertView.findViewById(R.id.coverImg);
			this.viewHolder.nickText = (TextView) convertView.findViewById(R.id.nickText);
			this.viewHolder.timeText = (TextView) convertView.findViewById(R.id.timeText);
			convertView.setTag(this.viewHolder);
		}
		else {
			this.viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// 设置值
		this.viewHolder.timeText.setText(this.dataList.get(position).getTimeStr());
		this.viewHolder.nickText.setText(this.dataList.get(position).getNickname());
		// The portrait path is appended to the upload base as is, with no thumbnail suffix, unlike
		// the other lists.
		this.imageLoader.displayImage(this.context.getString(R.string.appIpUpload) + this.dataList.get(position).getPortraitUser(), this.viewHolder.coverImg, this.imageOptions);
		
		return convertView;
	}
	
	//******************************************************************************************
	
	/**
	 * 获取个数
	 */
	@Override
	public int getCount() {
		return this.dataList.size();
	}
	
	/**
	 * 添加
	 * 
	 * @param dataList
	 */
	public void add(List<UserInfo> dataList) {
		this.dataList.addAll(dataList);
		notifyDataSetChanged();
	}
	
	/**
	 * 替换
	 * 
	 * @param dataList
	 */
	public void replace(List<UserInfo> dataList) {
		this.dataList = dataList;
		notifyDataSetChanged();
	}
	
	/**
	 * 清空
	 */
	public void clear() {
		this.dataList.clear();
		notifyDataSetChanged();
	}
	
	//******************************************************************************************

	public List<UserInfo> getDataList(){
		return this.dataList;
	}
	
	public UserInfo getItem(int position){
		return this.dataList.get(position);
	}
	
	public long getItemId(int position){
		// Every row reports id 0.
		return 0;
	}
	
	public boolean isEnabled(int position){
		return true;
	}
	
	//******************************************************************************************
	
	// 视图容器，提高效率防止卡顿
	public final class ViewHolder {
		public ImageView coverImg;			// 头像
		public TextView nickText;			// 昵称
		public TextView timeText;			// 时间
	}
}
