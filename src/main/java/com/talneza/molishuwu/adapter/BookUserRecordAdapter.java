/*
 * Lists users for a book record, each row showing a name and a round avatar, with the check icon
 * always hidden. Row 0 is fixed: it shows a string-resource label and a bundled drawable instead
 * of the first element's data. Every other row shows the element at its own index. The list
 * methods mirror the other adapters and call notifyDataSetChanged after each change.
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
import com.talneza.molishuwu.model.BookContentUserRecord;
import com.talneza.molishuwu.util.ImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class BookUserRecordAdapter extends BaseAdapter {

	private Context context;
	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	private DisplayImageOptions imageOptions;
	
	/**
	 * Holds the holder for whichever row was bound last; getView sets it each call before use.
	 */
	private ViewHolder viewHolder;
	private List<BookContentUserRecord> dataList = new ArrayList<BookContentUserRecord>();

	public BookUserRecordAdapter(Context context, List<BookContentUserRecord> dataList){
		this.context = context;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(context);
		this.imageOptions = new ImageOptions().createRoundAvatarOptions();
		
		this.imageLoader = ImageLoader.getInstance();
		if(!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if(view == null){
			viewHolder = new ViewHolder();
            // Rows are inflated from the hot-user layout, which also holds the check image.
            view = inflater.inflate(R.layout.activity_book_hot_user_adapter, new ListView(context), false);
            viewHolder.nameText = (TextView) view.findViewById(R.id.nameText);
            viewHolder.portraitImg = (ImageView) view.findViewById(R.id.portraitImg);
            viewHolder.checkImg = (ImageView) view.findViewById(R.id.checkImg);
            view.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) view.getTag();
		}
		
		// INVISIBLE keeps the icon's space in the layout, and resetting it on every bind means no
		// reused row ever shows it.
		viewHolder.checkImg.setVisibility(View.INVISIBLE);
		// Position 0 ignores dataList.get(0) entirely, so that element's fields are never shown.
		if(position == 0){
			viewHolder.nameText.setText(context.getString(R.string.bookUserRecordOffice));
			imageLoader.displayImage("drawable://2130837875", viewHolder.portraitImg, imageOptions);
		}else{
			// A null nickname falls back to the user ID, just as in the other user rows.
			viewHolder.nameText.setText(dataList.get(position).getNickname()!=null?dataList.get(position).getNickname():dataList.get(position).getUserID());
			imageLoader.displayImage(context.getString(R.string.appIpUpload)+dataList.get(position).getPortraitUser(), viewHolder.portraitImg, imageOptions);
		}
		return view;
	}
	
	@Override
	public int getCount() {
		// The count includes element 0, so the list must contain an entry for the fixed row; an
		// empty list shows no rows at all.
		return dataList.size();
	}
	
	public void add(List<BookContentUserRecord> dataList){
		this.dataList.addAll(dataList);
		notifyDataSetChanged();
	}
	
	public void replace(List<BookContentUserRecord> dataList){
		// Replaces the list by reference; the fixed first row still takes index 0 of the new list.
		this.dataList = dataList;
		notifyDataSetChanged();
	}
	
	public void clear(){
		this.dataList.clear();
		notifyDataSetChanged();
	}
	
	public List<BookContentUserRecord> getDataList(){
		return dataList;
	}
	
	@Override
	public BookContentUserRecord getItem(int position) {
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
	
	public final class ViewHolder{
		public ImageView portraitImg;
		public TextView nameText;
		public ImageView checkImg;
	}

}
