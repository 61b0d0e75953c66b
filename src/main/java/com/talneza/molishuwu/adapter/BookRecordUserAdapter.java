/*
 * Supplies list rows that each show a user's name and round avatar from a list of UserInfo, with
 * one row, chosen by lastPosition, drawn on a highlight background. Each row is inflated once and
 * then reused through a ViewHolder kept in the view's tag. The shared ImageLoader is given a
 * default configuration only if nothing has set it up yet. add, replace, clear and setLastPosition
 * each change state and then call notifyDataSetChanged so the list redraws.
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

public class BookRecordUserAdapter extends BaseAdapter {
	
	private Context context;
	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	private DisplayImageOptions imageOptions;
	
	private ViewHolder viewHolder;
	/**
	 * Starts at 0, so the first row is highlighted until setLastPosition is called.
	 */
	private int lastPosition;
	private List<UserInfo> dataList = new ArrayList<UserInfo>();

	public BookRecordUserAdapter(Context context, List<UserInfo> dataList){
		this.context = context;
		// The caller's list is kept by reference, so later add and clear calls also change that
		// list.
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(context);
		this.imageOptions = new ImageOptions().createRoundAvatarOptions();
		
		this.imageLoader = ImageLoader.getInstance();
		// ImageLoader is one shared instance, so whichever adapter is built first sets the default
		// configuration and later ones reuse it.
		if(!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if(view == null){
			viewHolder = new ViewHolder();
            // The throwaway ListView only supplies layout params for the row's root; attachToRoot
            // is false so the list can add the row itself.
            view = inflater.inflate(R.layout.activity_book_record_user_adapter, new ListView(context), false);
            viewHolder.nameText = (TextView) view.findViewById(R.id.nameText);
            viewHolder.portraitImg = (ImageView) view.findViewById(R.id.portraitImg);
            view.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) view.getTag();
		}
		
		// Only the row whose index equals lastPosition gets the flat colour; every other row gets
		// the drawable background.
		if(lastPosition == position)
			view.setBackgroundResource(R.color.eeeeee);
		else
			view.setBackgroundResource(R.drawable.bg_whitetoeee);
		
		// A null nickname falls back to the user ID, so a user without a nickname still shows a
		// label.
		viewHolder.nameText.setText(dataList.get(position).getNickname()!=null?dataList.get(position).getNickname():dataList.get(position).getUserID());
		// The avatar URL is the appIpUpload string resource with the user's portrait path appended
		// directly.
		imageLoader.displayImage(context.getString(R.string.appIpUpload)+dataList.get(position).getPortraitUser(), viewHolder.portraitImg, imageOptions);
		return view;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}
	
	public void add(List<UserInfo> dataList){
		this.dataList.addAll(dataList);
		notifyDataSetChanged();
	}
	
	public void replace(List<UserInfo> dataList){
		this.dataList = dataList;
		notifyDataSetChanged();
	}
	
	public void clear(){
		this.dataList.clear();
		notifyDataSetChanged();
	}
	
	public List<UserInfo> getDataList(){
		return dataList;
	}
	
	@Override
	public UserInfo getItem(int position) {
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
	
	public int getLastPosition(){
		return lastPosition;
	}
	
	public void setLastPosition(int position){
		// Redrawing after the change moves the highlight from the old row to the new one.
		lastPosition = position;
		notifyDataSetChanged();
	}
	
	public final class ViewHolder{
		public ImageView portraitImg;
		public TextView nameText;
	}

}
