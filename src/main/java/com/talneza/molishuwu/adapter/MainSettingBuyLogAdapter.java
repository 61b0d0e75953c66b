/*
 * Lists purchased books as rows with a cover thumbnail, name, read count, like count and price.
 * Each row opens its book through BookOpenUtil when tapped. getView reuses row views through a
 * ViewHolder stored in the view's tag. It loads images with the shared ImageLoader singleton,
 * which the constructor initialises if that has not happened yet.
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
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.util.BookOpenUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**************************************************
 * 购买记录
 **************************************************/

public class MainSettingBuyLogAdapter extends BaseAdapter {

	private Context context = null;													// 上下文
	private ViewHolder viewHolder = null;											// 视图容器
	private LayoutInflater inflater = null;											// 布局填充器
	/**
	 * Holds the caller's list after construction or replace, so add and clear change the caller's
	 * data too.
	 */
	private List<Book> dataList = new ArrayList<Book>();							// 数据集合
	private ImageLoader imageLoader;												// 图片加载器
	private DisplayImageOptions imageOptions;										// 显示选项
	
	//******************************************************************************************
	
	/**
	 * 初始化
	 * 
	 * @param context
	 * @param dataList
	 */
	public MainSettingBuyLogAdapter(Context context, List<Book> dataList) {
		super();
		this.context = context;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(context);
		this.imageOptions = new ImageOptions().createOptions();
		this.imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton; it is initialised only once, whichever adapter
		// is created first.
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// 初始化视图
		if (convertView == null) {
			this.viewHolder = new ViewHolder();
			convertView = this.inflater.inflate(R.layout.activity_main_buy_log_adapter, new ListView(this.context), false);
			this.viewHolder.coverImg = (ImageView) convertView.findViewById(R.id.coverImg);
			this.viewHolder.nameText = (TextView) convertView.findViewById(R.id.nameText);
			this.viewHolder.readText = (TextView) convertView.findViewById(R.id.readText);
			this.viewHolder.likeText = (TextView) convertView.findViewById(R.id.likeText);
			this.viewHolder.diamondText = (TextView) convertView.findViewById(R.id.diamondText);
			convertView.setTag(this.viewHolder);
		}
		else {
			this.viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// 设置值
		String cover = this.dataList.get(position).getCoverPath();
		// Prefers the cover path and falls back to the cover field. Either one gets the same
		// _270x270 suffix before its last extension, e.g. c/x.png becomes c/x_270x270.png.
		if (cover != null) {
			cover = cover.replaceAll("\\.([^./]*)$", "_270x270.$1");
		}
		else {
			cover = this.dataList.get(position).getCover();
			if (cover != null) {
				cover = cover.replaceAll("\\.([^./]*)$", "_270x270.$1");
			}
		}
		this.imageLoader.displayImage(this.context.getString(R.string.appIpUpload) + cover, this.viewHolder.coverImg, this.imageOptions);
		this.viewHolder.nameText.setText(this.dataList.get(position).getName());
		// The leading space separates the number from whatever sits beside it in the layout; a
		// read count of 12 shows as " 12".
		this.viewHolder.readText.setText(" " + this.dataList.get(position).getReadNum());
		this.viewHolder.likeText.setText(" " + this.dataList.get(position).getLike());
		// A price of 30 shows as x30.
		this.viewHolder.diamondText.setText("x" + this.dataList.get(position).getPrice());
		
		// 定义每条的点击事件
		convertView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				// The row is looked up again at click time, so a replaced or changed list gives
				// the current item at that position. The false flag is passed through to
				// BookOpenUtil unchanged.
				new BookOpenUtil(MainSettingBuyLogAdapter.this.context, false).open(MainSettingBuyLogAdapter.this.dataList.get(position));
			}
		});
		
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
	public void add(List<Book> dataList) {
		this.dataList.addAll(dataList);
		notifyDataSetChanged();
	}
	
	/**
	 * 替换
	 * 
	 * @param dataList
	 */
	public void replace(List<Book> dataList) {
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

	public List<Book> getDataList(){
		return this.dataList;
	}
	
	public Book getItem(int position){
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
		public TextView nameText;			// 书名
		public TextView readText;			// 阅读量
		public TextView likeText;			// 点赞量
		public TextView diamondText;		// 钻石数
		public ImageView coverImg;			// 封面
	}
}
