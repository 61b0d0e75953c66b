/*
 * Shows Book records one per row, and each row can be checked, using the book's isCollect field as
 * the checked flag. getView draws the check image from isCollect, and a tap toggles that field and
 * redraws the list. setEdit only controls whether the check image is shown. The marks live on the
 * Book objects themselves, so getDataList reflects them.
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
import com.talneza.molishuwu.util.ImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 绘本列表适配器
 * 
 */
public class MainClearAdapter extends BaseAdapter {

	private Context context = null;
	private ViewHolder viewHolder = null;
	private LayoutInflater inflater = null;
	/**
	 * This is the caller's list reference, shared rather than copied, and the tap toggling changes
	 * its Book objects.
	 */
	private List<Book> dataList = new ArrayList<Book>();
	/**
	 * Starts false, so check images stay hidden until setEdit(true).
	 */
	private boolean isEdit;
	// 图片参数
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;

	public MainClearAdapter(Context context, List<Book> dataList) {
		this.context = context;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(context);
		this.imageOptions = new ImageOptions().createOptions();
		this.imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// The throwaway ListView only supplies layout params; the row is not attached to it.
			convertView = inflater.inflate(R.layout.activity_main_clear_adapter, new ListView(this.context), false);
			viewHolder.checkImg = (ImageView) convertView.findViewById(R.id.checkImg);
			viewHolder.coverImg = (ImageView) convertView.findViewById(R.id.coverImg);
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.nameText);
			viewHolder.sizeText = (TextView) convertView.findViewById(R.id.sizeText);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if (this.isEdit) {
			viewHolder.checkImg.setVisibility(View.VISIBLE);
		}else{
			viewHolder.checkImg.setVisibility(View.GONE);
		}
		// 0 means unchecked; any other value shows the checked image.
		if (this.dataList.get(position).getIsCollect() == 0) {
			viewHolder.checkImg.setImageResource(R.drawable.umeng_update_btn_check_off_holo_light);
		} else {
			viewHolder.checkImg.setImageResource(R.drawable.umeng_update_btn_check_on_holo_light);
		}
		viewHolder.nameText.setText(this.dataList.get(position).getName());
		// The second text line shows the book's tag value.
		viewHolder.sizeText.setText(this.dataList.get(position).getTag());
		// 加载图片
		String cover=this.dataList.get(position).getCoverPath();
		// An empty coverPath falls back to getCover just as a null one does. The resolved path
		// then gets the _270x270 suffix before its extension, so a.png becomes a_270x270.png.
		if (cover==null || cover.equals("")) {
			cover=this.dataList.get(position).getCover();
		}
		if (cover!=null) {
			cover=cover.replaceAll("\\.([^./]*)$", "_270x270.$1");
		}
		imageLoader.displayImage(this.context.getString(R.string.appIpUpload)+cover, viewHolder.coverImg, imageOptions);
		// The listener is replaced at each binding so it uses the current position. It flips
		// isCollect between 0 and 1 whether or not edit mode is on, and notifyDataSetChanged
		// redraws the check image.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dataList.get(position).getIsCollect() == 0) {
					dataList.get(position).setIsCollect(1);
				} else {
					dataList.get(position).setIsCollect(0);
				}
				notifyDataSetChanged();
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
	public Book getItem(int position) {
		return this.dataList.get(position);
	}

	@Override
	public long getItemId(int posiiton) {
		return 0;
	}

	// 添加数据
	public void add(List<Book> dataList) {
		this.dataList.addAll(dataList);
		notifyDataSetChanged();
	}

	// 替换数据
	public void replace(List<Book> dataList) {
		this.dataList = dataList;
		notifyDataSetChanged();
	}

	// 清除数据
	public void clear() {
		this.dataList.clear();
		notifyDataSetChanged();
	}

	// 设置是否编辑
	public void setEdit(boolean isEdit) {
		// Redraws so every visible row shows or hides its check image at once.
		this.isEdit = isEdit;
		notifyDataSetChanged();
	}

	// 获取是否编辑
	public boolean isEdit() {
		return this.isEdit;
	}

	// 获取数据
	public List<Book> getDataList() {
		return this.dataList;
	}

	// 承载视图
	public final class ViewHolder {
		public ImageView checkImg;
		public ImageView coverImg;
		public TextView nameText;
		public TextView sizeText;
	}

}
