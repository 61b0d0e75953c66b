package com.talneza.molishuwu.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.BookContent;
import com.talneza.molishuwu.util.BookUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class BookThumbAdapter extends BaseAdapter {

	private Context context;
	private BookUtil bookUtil;
	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	private DisplayImageOptions imageOptions;

	private ViewHolder viewHolder;
	private int lastPosition;
	private List<BookContent> dataList = new ArrayList<BookContent>();
	private String dirStr;
	/**
	 * Ends with a dot because the replacement in getView puts the captured extension straight
	 * after it.
	 */
	private String thumbSuffix = "_thumb.";
	private RelativeLayout.LayoutParams params;

	public BookThumbAdapter(Context context, List<BookContent> dataList, String dir, RelativeLayout.LayoutParams params) {
		this.context = context;
		this.dataList = dataList;
		this.dirStr = dir;
		this.params = params;
		this.inflater = LayoutInflater.from(context);
		this.bookUtil = new BookUtil(context);
		this.imageOptions = new ImageOptions().createOptions();

		this.imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		
		// Supplying layout params switches every row to the larger thumbnail name.
		if(this.params != null)
			this.thumbSuffix = "_270x270.";
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			viewHolder = new ViewHolder();
			view = inflater.inflate(R.layout.activity_book_thumb_adapter, new ListView(context), false);
			viewHolder.imageView = (ImageView) view.findViewById(R.id.imageView);
			viewHolder.pageText = (TextView) view.findViewById(R.id.pageText);
			view.setTag(viewHolder);
			
			// Params are applied only when a row is inflated; reused rows keep the size they were
			// given then, and all rows share the one params object.
			if(params != null)
				viewHolder.imageView.setLayoutParams(params);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// Page numbers are 1-based: position 0 shows "1".
		viewHolder.pageText.setText((position+1)+"");
		// The background colour marks the current page; setLastPosition must be called for the
		// mark to move.
		if (position == lastPosition)
			viewHolder.imageView.setBackgroundColor(ContextCompat.getColor(context, R.color.mainColor));
		else
			viewHolder.imageView.setBackgroundColor(ContextCompat.getColor(context, R.color.cccccc));
		
		// The regex matches the last dot and any trailing characters that contain no dot or slash.
		// So "pages/p1.jpg" becomes "pages/p1_thumb.jpg", or "pages/p1_270x270.jpg" with params,
		// while "dir.v/p1" has no match and stays as it is. The result from getResourceName is
		// appended to dirStr with no separator added.
		imageLoader.displayImage("file://" + dirStr + bookUtil.getResourceName(dataList.get(position).getImagePath().replaceAll("\\.([^./]*)$", thumbSuffix + "$1")), viewHolder.imageView, imageOptions);
		return view;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	public void add(List<BookContent> dataList) {
		this.dataList.addAll(dataList);
		notifyDataSetChanged();
	}

	public void replace(List<BookContent> dataList) {
		// Swaps in the new list by reference; later add and clear act on that list.
		this.dataList = dataList;
		notifyDataSetChanged();
	}

	public void clear() {
		this.dataList.clear();
		notifyDataSetChanged();
	}

	public int getLastPosition() {
		return lastPosition;
	}

	public void setLastPosition(int position) {
		// Notifying redraws both the previously marked page and the newly marked one.
		lastPosition = position;
		notifyDataSetChanged();
	}

	public List<BookContent> getDataList() {
		return dataList;
	}

	@Override
	public BookContent getItem(int position) {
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

	public final class ViewHolder {
		public ImageView imageView;
		public TextView pageText;
	}

}
