/*
 * Lists coupons as rows with a type name, an end time and a discount figure. getView reuses row
 * views through a ViewHolder kept in the view tag. The name is a string resource looked up by a
 * name built from the coupon type. The right padding of the discount text is set once, when a row
 * view is inflated.
 */
package com.talneza.molishuwu.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.BookCouponsType;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**************************************************
 * 优惠券列表
 **************************************************/

public class MainSettingCouponsAdapter extends BaseAdapter {

	private Context context = null;													// 上下文
	private ViewHolder viewHolder = null;											// 视图容器
	private LayoutInflater inflater = null;											// 布局填充器
	/**
	 * Holds the caller's list after construction or replace, so add and clear change that list.
	 */
	private List<BookCouponsType> dataList = new ArrayList<BookCouponsType>();		// 数据集合
	private DisplayUtil displayUtil = new DisplayUtil();
	
	//******************************************************************************************
	
	/**
	 * 初始化
	 * 
	 * @param context
	 * @param dataList
	 */
	public MainSettingCouponsAdapter(Context context, List<BookCouponsType> dataList) {
		super();
		this.context = context;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(context);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// 初始化视图
		if (convertView == null) {
			this.viewHolder = new ViewHolder();
			convertView = this.inflater.inflate(R.layout.activity_main_coupons_adapter, new ListView(this.context), false);
			this.viewHolder.nameText = (TextView) convertView.findViewById(R.id.nameText);
			this.viewHolder.timeText = (TextView) convertView.findViewById(R.id.timeText);
			this.viewHolder.discountText = (TextView) convertView.findViewById(R.id.discountText);
			// Right padding is a twentieth of the first display value minus 10 dp; e.g. 1080 minus
			// 30 px is 1050, giving 52 px. The context must be an Activity for the cast.
			this.viewHolder.discountText.setPadding(0, 0, (displayUtil.GetDisplayWindow((Activity)this.context)[0] - displayUtil.dp2px(this.context, 10.0f)) / 20, 0);
			convertView.setTag(this.viewHolder);
		}
		else {
			this.viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// 设置值
		this.viewHolder.nameText.setText(this.context.getString(new ResourceUtil().getResourceID(this.context, "MainSettingCouponsType" + this.dataList.get(position).getCouponsType(), 4)));
		this.viewHolder.timeText.setText(this.context.getString(R.string.MainSettingCouponsTime, this.dataList.get(position).getEndingTimeStr()));
		// Keeps the part after the first dot, so "0.85" yields "85". A value without a dot makes
		// index 1 throw.
		this.viewHolder.discountText.setText(this.context.getString(R.string.MainSettingCouponsDiscount, this.dataList.get(position).getCouponsDiscount().split("\\.")[1]));
		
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
	public void add(List<BookCouponsType> dataList) {
		this.dataList.addAll(dataList);
		notifyDataSetChanged();
	}
	
	/**
	 * 替换
	 * 
	 * @param dataList
	 */
	public void replace(List<BookCouponsType> dataList) {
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

	public List<BookCouponsType> getDataList(){
		return this.dataList;
	}
	
	public BookCouponsType getItem(int position){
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
		public TextView nameText;			// 名称
		public TextView timeText;			// 时间
		public TextView discountText;		// 折数
	}
}
