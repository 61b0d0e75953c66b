/*
 * Shows the user's hot-spot images with book name, time and a thumbnail, and in delete mode adds a
 * delete button to each row. A tap opens a confirmation dialog. Confirming posts the deletion on a
 * background thread and passes the server's state to a handler on the adapter's own thread. That
 * handler removes the row when the state is 3 and shows a toast otherwise. setDelete switches the
 * mode and redraws the rows.
 */
package com.talneza.molishuwu.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.MainHotMyself;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainHotAdapter extends BaseAdapter {

	private Context context = null;
	private ViewHolder viewHolder = null;
	private LayoutInflater inflater = null;
	private List<MainHotMyself> dataList = new ArrayList<MainHotMyself>();
	private DisplayImageOptions imageOptions;
	private DisplayUtil util = new DisplayUtil();
	private RelativeLayout.LayoutParams params;
	
	private ImageLoader imageLoader;
	/**
	 * Bound to the looper of the constructing thread, so the adapter must be built on a thread
	 * that has one, normally the main thread; list changes and toasts then happen there.
	 */
	private MyHandler handler;
	/**
	 * When true, each row's playImg is shown and works as the delete button.
	 */
	private boolean isDelete;
	public MainHotAdapter(Context context,List<MainHotMyself> dataList) {
		this.context = context;
		this.dataList = dataList;
		inflater = LayoutInflater.from(context);
		handler = new MyHandler(Looper.myLooper());
		imageOptions = new ImageOptions().createOptions();
		imageLoader = ImageLoader.getInstance();  
		if(!imageLoader.isInited()){  
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));    
        }
		// Thumbnail width is a quarter of the first value GetDisplayWindow returns; context must
		// be an Activity or this cast fails.
		params = new RelativeLayout.LayoutParams(util.GetDisplayWindow((Activity)context)[0]/4, RelativeLayout.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null){
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.activity_main_hot_adapter, new ListView(context), false);
			viewHolder.bookText = (TextView) convertView.findViewById(R.id.bookText);
			viewHolder.timeText = (TextView) convertView.findViewById(R.id.timeText);
			viewHolder.sentenceImg = (ImageView) convertView.findViewById(R.id.sentenceImg);
			viewHolder.playImg = (ImageView) convertView.findViewById(R.id.playImg);

			// The same params object is shared by every inflated row.
			viewHolder.sentenceImg.setLayoutParams(params); 
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.bookText.setText(dataList.get(position).getBookName());
		viewHolder.timeText.setText(dataList.get(position).getTime());
		// The regex inserts "_270x270" before the last extension: "a/b/cover.jpg" becomes
		// "a/b/cover_270x270.jpg". "a/b.c/file" is unchanged, because text after its last dot
		// contains a slash.
		imageLoader.displayImage(context.getString(R.string.appIpUpload)+dataList.get(position).getImagePath().replaceAll("\\.([^./]*)$", "_270x270.$1"), viewHolder.sentenceImg, imageOptions);
	
		if(isDelete){
			viewHolder.playImg.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE rather than GONE keeps the button's space, so row layout does not shift
			// when the mode changes.
			viewHolder.playImg.setVisibility(View.INVISIBLE);
		}
		
		final MainHotMyself item = dataList.get(position);//本行的热点图, 删除时按它找, 不按下标
		viewHolder.playImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setCanceledOnTouchOutside(true);
				// The custom layout is set on the window after show(), so it replaces the dialog's
				// default content.
				alertDialog.show();
				Window window = alertDialog.getWindow();
				window.setContentView(R.layout.alert_dialog);
				  
				TextView titleText= (TextView)window.findViewById(R.id.titleText);
				titleText.setText(R.string.MainSettingHotDelete);
				Button okBtn = (Button) window.findViewById(R.id.okBtn);
				okBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The network call runs off the handler's thread, since Android forbids
						// network access on the main thread.
						new Thread(new Runnable() {			
							@Override
							public void run() {
								try {
									Map<String, Object> parameterMap = new HashMap<String, Object>();
									parameterMap.put("id", item.getId());
									parameterMap.put("imageID", item.getImageID());
									parameterMap.put("rowNum", item.getRowNum());
									parameterMap.put("colNum", item.getColNum());
									parameterMap.put("separate", "[]");
									MainService mainService = new MainService();
									String content = mainService.post(context, "/data/moli/addUserImageHotSpotNew",parameterMap);
									Message msg = new Message();
									// If the reply is not JSON or has no "state", the exception
									// goes to the catch below.
									msg.what = new JSONObject(content).getInt("state");
									msg.obj = item;
							        handler.sendMessage(msg);
								} catch (Exception e) {
									e.printStackTrace();	
									// 9999 is simply a value other than 3, so it ends in the
									// failure toast.
									handler.sendEmptyMessage(9999);
								}
							}
							
						}).start();
						// The dialog closes at once; the result arrives later through the handler.
						alertDialog.dismiss();
					}
				});
				
				Button noBtn = (Button) window.findViewById(R.id.noBtn);
				noBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});
				
				
			}
		});
		
		return convertView;
	}
	private class MyHandler extends Handler {  
        public MyHandler(Looper looper){  
            super(looper);  
        }  
        @Override  
        public void handleMessage(Message msg){  
        	super.handleMessage(msg);
        	// state 3: the server accepted the deletion, obj holds the deleted item
        	if (msg.what == 3) {
        		// Removes by object equality, not by position, so a row that moved still gets
        		// removed. If the list was replaced meanwhile, nothing is removed.
        		dataList.remove(msg.obj);
        		notifyDataSetChanged();
        	}else{
        		// Any state other than 3, including the 9999 sent on an exception.
        		Toast.makeText(context, R.string.bookRecorDeleteFailed,Toast.LENGTH_LONG).show();
        	}
        }  
    }  
	
	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public MainHotMyself getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	public void add(List<MainHotMyself> dataList){
		this.dataList.addAll(dataList);
		notifyDataSetChanged();
	}
	
	public void replace(List<MainHotMyself> dataList){
		// A deletion still in flight for an item not in the new list will then remove nothing.
		this.dataList = dataList;
		notifyDataSetChanged();
	}
	
	public void clear(){
		dataList.clear();
		notifyDataSetChanged();
	}
	
	public List<MainHotMyself> getDataList(){
		return dataList;
	}
	
	@Override
	public boolean isEnabled(int position){
	    // Row clicks reach the list's own item listener, apart from taps on the delete button.
	    return true;
	}
	
	public final class ViewHolder{
		public TextView bookText;
		public TextView timeText;
		public ImageView sentenceImg;
		public ImageView playImg;
	}
	
	public boolean isDelete() {
		return isDelete;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
		// Redrawing makes getView show or hide every row's delete button for the new mode.
		notifyDataSetChanged();
	}
}
