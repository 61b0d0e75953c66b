/*
 * Binds a list of UserInfo to rows that show a name, a round avatar loaded through Universal Image
 * Loader, and a check mark. The check mark appears when the user's ID is in userIDList. Callers
 * get that list from getUserIDList and change it directly. Neither those changes nor
 * clearUserIDList refresh the rows, so the caller must call notifyDataSetChanged afterwards.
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

public class BookHotUserAdapter extends BaseAdapter {
	private ViewHolder viewHolder;
	private Context context;
	private LayoutInflater inflater;
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;
	/**
	 * Replaced by reference in the constructor and in replace, so add and clear act on whatever
	 * list the caller passed in.
	 */
	private List<UserInfo> dataList = new ArrayList<UserInfo>();
	/**
	 * IDs of checked users; getView tests membership with contains, so a duplicate ID has no extra
	 * effect.
	 */
	private List<String> userIDList = new ArrayList<String>();
	
	public BookHotUserAdapter(Context context, List<UserInfo> dataList) {
		super();
		this.context = context;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(context);
		this.imageOptions = new ImageOptions().createRoundAvatarOptions();
		this.imageLoader = ImageLoader.getInstance();
		// Initialises the shared ImageLoader singleton with defaults only when nothing has
		// initialised it yet, so an earlier configuration stays in effect.
		if (!imageLoader.isInited()) imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null){
			viewHolder = new ViewHolder();
			// Inflates against a throwaway ListView with attachToRoot false, so the row's layout
			// params resolve without attaching it anywhere.
			convertView = inflater.inflate(R.layout.activity_book_hot_user_adapter, new ListView(context), false);
			viewHolder.nameText = (TextView)convertView.findViewById(R.id.nameText);
			viewHolder.portraitImg = (ImageView)convertView.findViewById(R.id.portraitImg);
			viewHolder.checkImg = (ImageView)convertView.findViewById(R.id.checkImg);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// INVISIBLE rather than GONE keeps the check mark's space, so rows line up whether checked
		// or not.
		if (userIDList.contains(dataList.get(position).getUserID())) {
			viewHolder.checkImg.setVisibility(View.VISIBLE);
		} else {
			viewHolder.checkImg.setVisibility(View.INVISIBLE);
		}
		
		// Falls back to the user ID only when the nickname is null; an empty nickname is shown as
		// empty.
		viewHolder.nameText.setText(dataList.get(position).getNickname() != null ? dataList.get(position).getNickname() : dataList.get(position).getUserID());
		// The avatar URL is the appIpUpload string resource with the user's portrait path
		// appended.
		imageLoader.displayImage(context.getString(R.string.appIpUpload) + dataList.get(position).getPortraitUser(), viewHolder.portraitImg, imageOptions);
		return convertView;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	public void add(List<UserInfo> onceDateList) {
		this.dataList.addAll(onceDateList);
		notifyDataSetChanged();
	}
	
	public void replace(List<UserInfo> onceDateList) {
		this.dataList = onceDateList;
		notifyDataSetChanged();
	}
	
	public void clear() {
		this.dataList.clear();
		notifyDataSetChanged();
	}

	public void clearUserIDList() {
		userIDList.clear();
	}
	
	public List<UserInfo> getDataList() {
		return dataList;
	}
	
	@Override
	public UserInfo getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	public List<String> getUserIDList() {
		return userIDList;
	}



	public final class ViewHolder {
		public TextView nameText;
		public ImageView portraitImg, checkImg;
	}
}
