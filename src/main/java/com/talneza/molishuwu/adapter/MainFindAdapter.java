/*
 * Binds MainGradedRead entries to list rows that each show a name and an image. Images load
 * through Universal Image Loader from the appIpUpload string followed by the entry's img path, and
 * the constructor sets up the shared loader with a default configuration if it is not set up yet.
 * Tapping a row opens MainGradedReadActivity with the entry's name as "title" and its id as
 * "gradedReadID". replace swaps in a new list and asks the list to redraw.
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
import com.talneza.molishuwu.activity.MainGradedReadActivity;
import com.talneza.molishuwu.model.MainGradedRead;
import com.talneza.molishuwu.util.ImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

/**
 * 分级阅读列表适配器
 */
public class MainFindAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Holds the holder of the row being bound and is overwritten on each getView call, so it is
	 * only meaningful inside that call.
	 */
	private ViewHolder viewHolder;
	private LayoutInflater inflater;
	private List<MainGradedRead> dataList;
	// 图片参数
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;

	public MainFindAdapter(Context context, List<MainGradedRead> dataList) {
		this.context = context;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(context);
		this.imageOptions = new ImageOptions().createOptions();
		this.imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, so only the first adapter to get here sets its
		// configuration and later ones reuse it.
		if (!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A null convertView means a new row: it is inflated and its child views are kept in a
		// holder stored as the tag; recycled rows just read the holder back.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// The throwaway ListView parent supplies list-style layout params without attaching
			// the row.
			convertView = inflater.inflate(R.layout.activity_main_find_fragment_adapter, new ListView(this.context), false);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.nameText);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final MainGradedRead gradedRead = this.dataList.get(position);
		viewHolder.nameText.setText(gradedRead.getName());
		// The image address is the appIpUpload string with the entry's img path appended to it.
		imageLoader.displayImage(this.context.getString(R.string.appIpUpload) + gradedRead.getImg(), viewHolder.imageView, imageOptions);
		// The listener is set again on every bind, so a recycled row opens the entry now at its
		// position, which is captured in the final gradedRead.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MainGradedReadActivity.class);
				intent.putExtra("title", gradedRead.getName());
				intent.putExtra("gradedReadID", gradedRead.getId());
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
	public MainGradedRead getItem(int position) {
		return this.dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the adapter gives no stable ids.
		return 0;
	}

	// 替换数据
	public void replace(List<MainGradedRead> dataList) {
		// Keeps the caller's list object itself; getCount and getView read it from now on.
		this.dataList = dataList;
		notifyDataSetChanged();
	}

	// 承载视图
	public final class ViewHolder {
		public ImageView imageView;
		public TextView nameText;
	}
}
