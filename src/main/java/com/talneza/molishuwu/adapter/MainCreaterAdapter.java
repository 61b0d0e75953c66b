/*
 * Lists Creater records one per row, each with an avatar, nickname, description, a count line and
 * a subscription marker. The avatar is loaded with round-avatar options from the appIpUpload
 * prefix plus getPortraitUser. Tapping a row opens BookCreaterActivity for that creater, passing
 * its id under the key createrID, and the opened screen must read it under that same name.
 */
package com.talneza.molishuwu.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.activity.BookCreaterActivity;
import com.talneza.molishuwu.model.Creater;
import com.talneza.molishuwu.util.ImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 作者列表适配器
 * 
 */
public class MainCreaterAdapter extends BaseAdapter {

	private Context context = null;
	private ViewHolder viewHolder = null;
	private LayoutInflater inflater = null;
	/**
	 * Same list object the caller passed in, so add and clear change it in place.
	 */
	private List<Creater> dataList = new ArrayList<Creater>();
	// 图片参数
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;

	public MainCreaterAdapter(Context context, List<Creater> dataList) {
		this.context = context;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(context);
		// Uses createRoundAvatarOptions rather than the createOptions call the book adapters use.
		this.imageOptions = new ImageOptions().createRoundAvatarOptions();
		this.imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.activity_main_creater_fragment_adapter, new ListView(this.context), false);
			viewHolder.portraitImg = (ImageView) convertView.findViewById(R.id.portraitImg);
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.nameText);
			viewHolder.sumText = (TextView) convertView.findViewById(R.id.sumText);
			viewHolder.descrptionText = (TextView) convertView.findViewById(R.id.descrptionText);
			viewHolder.needSubText = (TextView) convertView.findViewById(R.id.needSubText);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.nameText.setText(this.dataList.get(position).getNickname());
		viewHolder.descrptionText.setText(this.dataList.get(position).getDescription());
		// The subscriber count is appended only when it is above 0. For example, 12 books and 0
		// subscribers show only the MainCreaterTotal text formatted with 12.
		if (this.dataList.get(position).getSubscribeNum()>0) {
			viewHolder.sumText.setText(this.context.getString(R.string.MainCreaterTotal,this.dataList.get(position).getBookSum())+this.context.getString(R.string.MainCreaterSubscribeNum,this.dataList.get(position).getSubscribeNum()));
		}else{
			viewHolder.sumText.setText(this.context.getString(R.string.MainCreaterTotal,this.dataList.get(position).getBookSum()));
		}
		// Any positive subscription price shows the marker; 0 or less hides it. Both branches are
		// needed so a recycled row resets.
		if (this.dataList.get(position).getSubscriptPrice()>0) {
			viewHolder.needSubText.setVisibility(View.VISIBLE);
		}else{
			viewHolder.needSubText.setVisibility(View.GONE);
		}
		imageLoader.displayImage(this.context.getString(R.string.appIpUpload)+this.dataList.get(position).getPortraitUser(), viewHolder.portraitImg, imageOptions);
		// Set at each binding, so the captured position matches the creater this recycled row now
		// shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, BookCreaterActivity.class);
				intent.putExtra("createrID", dataList.get(position).getId());
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	@Override
	public int getCount() {
		return this.dataList.size();
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public Creater getItem(int position) {
		return this.dataList.get(position);
	}

	@Override
	public long getItemId(int posiiton) {
		return 0;
	}

	// 添加数据
	public void add(List<Creater> dataList) {
		this.dataList.addAll(dataList);
		notifyDataSetChanged();
	}

	// 替换数据
	public void replace(List<Creater> dataList) {
		this.dataList = dataList;
		notifyDataSetChanged();
	}

	// 清除数据
	public void clear() {
		this.dataList.clear();
		notifyDataSetChanged();
	}

	// 获取数据
	public List<Creater> getDataList() {
		return this.dataList;
	}

	// 承载视图
	public final class ViewHolder {
		public ImageView portraitImg;
		public TextView nameText;
		public TextView sumText;
		public TextView descrptionText;
		public TextView needSubText;
	}

}
