/*
 * Binds a list of MainIndexData sections to list rows. Each row has an optional title bar with a
 * "more" link, then either a horizontal strip that hosts a layout held by the data item, or up to
 * two book cards. The constructor sizes covers, avatars and strip items once from display[0] and
 * reuses those layout params for every row. getView inflates a row or recycles it through the
 * ViewHolder tag, and rebinds every field each time. add, replace and clear change the list and
 * call notifyDataSetChanged so the list redraws; images load through the shared ImageLoader
 * singleton.
 */
package com.talneza.molishuwu.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.activity.MainBookActivity;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.MainIndexData;
import com.talneza.molishuwu.util.BookOpenUtil;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainIndexFragmentAdapter extends BaseAdapter{
	
	private Context context = null;
	/**
	 * Reassigned on every getView call to the holder of the row being bound, so it is only
	 * meaningful inside one call.
	 */
	private ViewHolder viewHolder = null;
	private LayoutInflater inflater = null;
	/**
	 * The constructor replaces this with the caller's list reference, not a copy, so add and clear
	 * change the caller's list as well.
	 */
	private List<MainIndexData> dataList = new ArrayList<MainIndexData>();
	private DisplayUtil displayUtil = new DisplayUtil();
	/**
	 * Filled by GetDisplayWindow; only display[0] is read, as the base for every computed size.
	 */
	private int[] display = new int[2];	
	
	private DisplayImageOptions imageOptions;
	private DisplayImageOptions avatarOptions;
	private ImageLoader imageLoader;
	
	/**
	 * Built once in the constructor; params sizes cover images, portraitParams sizes avatars, and
	 * horizontalParams is handed out through getHorizontalParams.
	 */
	private RelativeLayout.LayoutParams params;
	private RelativeLayout.LayoutParams portraitParams;
	private LinearLayout.LayoutParams horizontalParams;
	private String read;
	private String like;
	
	/**
	 * The context is cast to Activity for GetDisplayWindow, so passing any other Context throws
	 * ClassCastException here.
	 */
	public MainIndexFragmentAdapter(Context context, List<MainIndexData> dataList){
		this.context = context;
		this.dataList = dataList;
		inflater = LayoutInflater.from(context);
		imageOptions = new ImageOptions().createOptions();
		avatarOptions = new ImageOptions().createRoundAvatarOptions();
		
		imageLoader = ImageLoader.getInstance();
        // Initializes the process-wide loader with the default configuration only if nothing has
        // initialized it yet, so an existing configuration is kept.
        if (!imageLoader.isInited()) 
        {
         	imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }		        
        
		display = displayUtil.GetDisplayWindow((Activity)context);
		// Example with display[0] = 1080: 1080 * 0.46 * 0.55 = 273.24, truncated to a 273 px cover
		// height at full width.
		int height = (int)(display[0]*0.46*0.55);
		params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
				, height);		
		// With 1080, portrait = 140 px square; the top margin is 273 - 140*2/3 = 273 - 93 = 180,
		// so the avatar's top sits two thirds of its own height above the cover's bottom edge.
		int portrait = (int)(display[0]*0.13);
		portraitParams = new RelativeLayout.LayoutParams(portrait, portrait);
		portraitParams.setMargins(displayUtil.dp2px(context, 5)
				, height-(portrait*2/3), 0, 0);
		
		// With 1080, strip items are 378 px wide and 378*2/3 = 252 px high, keeping a 3:2 shape.
		int horizontalWidth = (int)(display[0]*0.35);
		horizontalParams = new LinearLayout.LayoutParams(horizontalWidth
				, (horizontalWidth*2/3));
		horizontalParams.setMargins(displayUtil.dp2px(context, 5), 0, 0, 0);
		
		// Read once as prefixes that the read and like counts are appended to.
		read = context.getString(R.string.bookRead);
		like = context.getString(R.string.bookLike);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		if (convertView == null){
			
			viewHolder = new ViewHolder();
			// A throwaway ListView is passed as root with attachToRoot false, so the inflater can
			// build LayoutParams for the row's root from its XML attributes without attaching it
			// anywhere.
			convertView = inflater.inflate(R.layout.activity_main_index_fragment_adapter
					, new ListView(context), false);
			
			viewHolder.lineView = convertView.findViewById(R.id.lineView);
			viewHolder.titleNameText = (TextView)convertView.findViewById(R.id.titleNameText);
			viewHolder.titleMoreText = (TextView)convertView.findViewById(R.id.titleMoreText);
			
			viewHolder.horizontalScroll = (HorizontalScrollView)convertView.findViewById(R.id.horizontalScroll);
			viewHolder.verticalLayout = (LinearLayout)convertView.findViewById(R.id.verticalLayout);
			
			viewHolder.layout1 = (RelativeLayout)convertView.findViewById(R.id.layout1);
			viewHolder.diamondLayout1 = (LinearLayout)convertView.findViewById(R.id.diamondLayout1);
			viewHolder.diamondText1 = (TextView)convertView.findViewById(R.id.diamondText1);
			viewHolder.coverImg1 = (ImageView)convertView.findViewById(R.id.coverImg1);	
			viewHolder.submitImg1 = (ImageView)convertView.findViewById(R.id.submitImg1);	
			viewHolder.priceText1 = (TextView)convertView.findViewById(R.id.priceText1);
			viewHolder.readText1 = (TextView)convertView.findViewById(R.id.readText1);
			viewHolder.nickText1 = (TextView)convertView.findViewById(R.id.nickText1);
			viewHolder.likeText1 = (TextView)convertView.findViewById(R.id.likeText1);
			viewHolder.nameText1 = (TextView)convertView.findViewById(R.id.nameText1);	
			viewHolder.portraitImg1 = (ImageView)convertView.findViewById(R.id.portraitImg1);
			viewHolder.testImg1 = (ImageView)convertView.findViewById(R.id.testImg1);		
			// The same LayoutParams objects are set on the views of every row, so changing one of
			// them resizes all rows.
			viewHolder.portraitImg1.setLayoutParams(portraitParams);
			viewHolder.coverImg1.setLayoutParams(params);
			
			viewHolder.layout2 = (RelativeLayout)convertView.findViewById(R.id.layout2);
			viewHolder.diamondLayout2 = (LinearLayout)convertView.findViewById(R.id.diamondLayout2);
			viewHolder.diamondText2 = (TextView)convertView.findViewById(R.id.diamondText2);
			viewHolder.coverImg2 = (ImageView)convertView.findViewById(R.id.coverImg2);	
			viewHolder.submitImg2 = (ImageView)convertView.findViewById(R.id.submitImg2);	
			viewHolder.priceText2 = (TextView)convertView.findViewById(R.id.priceText2);
			viewHolder.readText2 = (TextView)convertView.findViewById(R.id.readText2);
			viewHolder.nickText2 = (TextView)convertView.findViewById(R.id.nickText2);
			viewHolder.likeText2 = (TextView)convertView.findViewById(R.id.likeText2);
			viewHolder.nameText2 = (TextView)convertView.findViewById(R.id.nameText2);	
			viewHolder.portraitImg2 = (ImageView)convertView.findViewById(R.id.portraitImg2);
			viewHolder.testImg2 = (ImageView)convertView.findViewById(R.id.testImg2);
			viewHolder.portraitImg2.setLayoutParams(portraitParams);
			viewHolder.coverImg2.setLayoutParams(params);
			
			// Stores the holder on the row so a recycled convertView skips the findViewById
			// lookups.
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}		
		
		// A null title hides the divider, the title and the "more" link together.
		if (dataList.get(position).getTitleName() != null){
			viewHolder.lineView.setVisibility(View.VISIBLE);
			viewHolder.titleNameText.setVisibility(View.VISIBLE);
			viewHolder.titleNameText.setText(dataList.get(position).getTitleName());
			// Only moreBtnFlag 2 shows the link. The listener is set again on each bind so it
			// captures this row's position, not that of an earlier row in a recycled view.
			if (dataList.get(position).getMoreBtnFlag() == 2){
				viewHolder.titleMoreText.setVisibility(View.VISIBLE);
				viewHolder.titleMoreText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, MainBookActivity.class);
						// An item with an id opens the display-specific endpoint and passes
						// indexDisplayID in a Bundle under "requestExtraMap". Without an id, a
						// generic title and the category endpoint are used and no Bundle is added.
						if (dataList.get(position).getId() != null){
							intent.putExtra("title", dataList.get(position).getTitleName());
							intent.putExtra("url", "/data/moLiBookAppIndexDisplay/getAppIndexDisplayAllBook");
							// The map holds one entry; the loop copies each key into the Bundle as
							// a string extra.
							Map<String, String> requestExtraMap = new HashMap<String, String>();
							requestExtraMap.put("indexDisplayID", dataList.get(position).getId());
							Bundle bundle = new Bundle();
							Set<String> keySet = requestExtraMap.keySet();
							Iterator<String> iter = keySet.iterator(); 
							while(iter.hasNext()) { 
								String key = iter.next(); 
								bundle.putString(key, requestExtraMap.get(key)); 
							} 
							intent.putExtra("requestExtraMap", bundle);
						}else{
							intent.putExtra("title", context.getString(R.string.MainIndexAll));
							intent.putExtra("url", "/data/moli/getMoLiListByCategory");
						}						
						context.startActivity(intent);
					}
				});
			}else{
				viewHolder.titleMoreText.setVisibility(View.GONE);
			}
		}else{
			viewHolder.lineView.setVisibility(View.GONE);
			viewHolder.titleNameText.setVisibility(View.GONE);
			viewHolder.titleMoreText.setVisibility(View.GONE);
		}
		
		// verticalFlag 2 selects the horizontal strip; any other value shows the two-card layout.
		if (dataList.get(position).getVerticalFlag() == 2){
			viewHolder.horizontalScroll.setVisibility(View.VISIBLE);
			viewHolder.verticalLayout.setVisibility(View.GONE);
			// A View can have only one parent, and the item's layout may still sit in another
			// recycled row's scroll view. Detaching it there and clearing this scroll view first
			// keeps addView from throwing IllegalStateException and keeps the one-child limit of
			// HorizontalScrollView.
			if (dataList.get(position).getHorizontalLayout().getParent() != null){
				((ViewGroup)dataList.get(position).getHorizontalLayout().getParent()).removeAllViews();
			}
			viewHolder.horizontalScroll.removeAllViews();
			viewHolder.horizontalScroll.addView(dataList.get(position).getHorizontalLayout());
		}else{
			viewHolder.horizontalScroll.setVisibility(View.GONE);
			viewHolder.verticalLayout.setVisibility(View.VISIBLE);
			// Only the first two books are shown; bookList must not be null.
			final List<Book> bookList = dataList.get(position).getBookList();
			if (bookList.size() > 0){
				viewHolder.layout1.setVisibility(View.VISIBLE);
				// The listener captures this bind's final bookList, so a click opens the book
				// shown at bind time.
				viewHolder.layout1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new BookOpenUtil(context, false).open(bookList.get(0));
					}
				});									
				viewHolder.priceText1.setText(bookList.get(0).getPrice()+"");				
				viewHolder.nickText1.setText(bookList.get(0).getNickname());
				viewHolder.readText1.setText(read+bookList.get(0).getReadNum());
				viewHolder.likeText1.setText(like+bookList.get(0).getLike());
				viewHolder.nameText1.setText(bookList.get(0).getName());
				
				// The submit marker is shown for any isSubmit value other than 1.
				if (bookList.get(0).getIsSubmit() != 1){
					viewHolder.submitImg1.setVisibility(View.VISIBLE);
				}else{
					viewHolder.submitImg1.setVisibility(View.GONE);
				}
				
				// coverPath is preferred and always stretched with FIT_XY. Otherwise the cover
				// field is used, stretched only for type 1 and fitted centered for other types.
				String cover = bookList.get(0).getCoverPath();
				if (cover != null){					
					viewHolder.coverImg1.setScaleType(ImageView.ScaleType.FIT_XY);
					// Inserts "_270x270" before the last extension: "a/b/pic.jpg" becomes
					// "a/b/pic_270x270.jpg", while "dir.v2/pic" is unchanged because [^./]* cannot
					// cross a slash.
					cover = cover.replaceAll("\\.([^./]*)$", "_270x270.$1");
				}else{
					if (bookList.get(0).getType() == 1){
						viewHolder.coverImg1.setScaleType(ImageView.ScaleType.FIT_XY);
					}else{
						viewHolder.coverImg1.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}
					
					cover = bookList.get(0).getCover();
					if (cover != null){
						cover = cover.replaceAll("\\.([^./]*)$", "_270x270.$1");
					}
				}
				
				// Both URLs are the appIpUpload string followed by the relative path from the
				// book.
				imageLoader.displayImage((context.getString(R.string.appIpUpload)+bookList.get(0).getPortraitUser()) 
						, viewHolder.portraitImg1, avatarOptions);
				imageLoader.displayImage((context.getString(R.string.appIpUpload)+cover) 
						, viewHolder.coverImg1, imageOptions);
				
				// Price 5 shows the badge "x5"; zero or negative hides it, while priceText1 always
				// shows the raw price.
				if (bookList.get(0).getPrice() > 0){
					viewHolder.diamondLayout1.setVisibility(View.VISIBLE);
					viewHolder.diamondText1.setText("x"+bookList.get(0).getPrice());
				}else{
					viewHolder.diamondLayout1.setVisibility(View.GONE);
				}
				
				// The test marker appears only when isTest is exactly 1.
				if (bookList.get(0).getIsTest() == 1){
					viewHolder.testImg1.setVisibility(View.VISIBLE);
				}else{
					viewHolder.testImg1.setVisibility(View.GONE);
				}
			}else{
				// INVISIBLE rather than GONE keeps the empty card's space, so the layout does not
				// shift.
				viewHolder.layout1.setVisibility(View.INVISIBLE);
			}
			
			// The second card repeats the first card's binding for index 1 and needs at least two
			// books.
			if (1 < bookList.size()){
				viewHolder.layout2.setVisibility(View.VISIBLE);
				viewHolder.layout2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new BookOpenUtil(context, false).open(bookList.get(1));
					}
				});									
				viewHolder.priceText2.setText(bookList.get(1).getPrice()+"");				
				viewHolder.nickText2.setText(bookList.get(1).getNickname());
				viewHolder.readText2.setText(read+bookList.get(1).getReadNum());
				viewHolder.likeText2.setText(like+bookList.get(1).getLike());
				viewHolder.nameText2.setText(bookList.get(1).getName());
				
				if (bookList.get(1).getIsSubmit() != 1){
					viewHolder.submitImg2.setVisibility(View.VISIBLE);
				}else{
					viewHolder.submitImg2.setVisibility(View.GONE);
				}
				
				String cover = bookList.get(1).getCoverPath();
				if (cover != null){
					viewHolder.coverImg2.setScaleType(ImageView.ScaleType.FIT_XY);
					cover = cover.replaceAll("\\.([^./]*)$", "_270x270.$1");
				}else{
					if(bookList.get(1).getType() == 1){
						viewHolder.coverImg2.setScaleType(ImageView.ScaleType.FIT_XY);
					}else{
						viewHolder.coverImg2.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}
					
					cover = bookList.get(1).getCover();
					if (cover != null){
						cover = cover.replaceAll("\\.([^./]*)$", "_270x270.$1");
					}
				}
				
				imageLoader.displayImage((context.getString(R.string.appIpUpload)+bookList.get(1).getPortraitUser()) 
						, viewHolder.portraitImg2, avatarOptions);
				imageLoader.displayImage((context.getString(R.string.appIpUpload)+cover) 
						, viewHolder.coverImg2, imageOptions);
				
				if (bookList.get(1).getPrice() > 0){
					viewHolder.diamondLayout2.setVisibility(View.VISIBLE);
					viewHolder.diamondText2.setText("x"+bookList.get(1).getPrice());
				}else{
					viewHolder.diamondLayout2.setVisibility(View.GONE);
				}
				
				if (bookList.get(1).getIsTest() == 1){
					viewHolder.testImg2.setVisibility(View.VISIBLE);
				}else{
					viewHolder.testImg2.setVisibility(View.GONE);
				}
			}else{
				// Hidden but space-keeping when the section has fewer than two books.
				viewHolder.layout2.setVisibility(View.INVISIBLE);
			}				
		}
		
		return convertView;
	}
	
	@Override
	public int getCount() {
		return dataList.size();
	}

	/**
	 * Appends to whatever list the adapter currently holds, then notifies the list to redraw.
	 */
	public void add(List<MainIndexData> dataList) {
		this.dataList.addAll(dataList);
		notifyDataSetChanged();
	}
	
	/**
	 * Swaps in the given reference without copying; later add and clear act on this new list.
	 */
	public void replace(List<MainIndexData> dataList) {
		this.dataList = dataList;
		notifyDataSetChanged();
	}
	
	/**
	 * Empties the held list in place, which also empties the caller's list when it is the same
	 * object.
	 */
	public void clear(){
		this.dataList.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the live list, so changes to it show only after the next notifyDataSetChanged.
	 */
	public List<MainIndexData> getDataList() {
		return dataList;
	}

	@Override
	public MainIndexData getItem(int position) {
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

	/**
	 * Returns the same instance each call, so every view given it shares one LayoutParams object.
	 */
	public LinearLayout.LayoutParams getHorizontalParams() {
		return horizontalParams;
	}
	
	/**
	 * Caches a row's views; fields ending in 1 belong to the first book card and those ending in 2
	 * to the second.
	 */
	public final class ViewHolder{
		
		public View lineView;
    	public TextView titleNameText;
    	public TextView titleMoreText;
    	
    	public HorizontalScrollView horizontalScroll;
    	public LinearLayout verticalLayout;
    	
    	public RelativeLayout layout1;
    	public LinearLayout diamondLayout1;
		public TextView diamondText1;
    	public ImageView coverImg1;
    	public ImageView submitImg1;
    	public TextView priceText1;
    	public TextView readText1;
    	public TextView nickText1;
    	public TextView likeText1;
    	public TextView nameText1;
    	public ImageView portraitImg1;
    	public ImageView testImg1;
    	
    	public RelativeLayout layout2;
    	public LinearLayout diamondLayout2;
		public TextView diamondText2;
    	public ImageView coverImg2; 
    	public ImageView submitImg2; 
    	public TextView priceText2; 
    	public TextView readText2; 
    	public TextView nickText2; 
    	public TextView likeText2; 
    	public TextView nameText2;
    	public ImageView portraitImg2;
    	public ImageView testImg2;
    }
}
