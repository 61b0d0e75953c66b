/*
 * Shows pending friend requests in a list and lets the user accept or decline each one. getView
 * binds one Friend per row and wires two buttons. Each click shows a loading dialog and starts a
 * worker thread that posts the other user's id and an operate type to the agree-or-deny endpoint:
 * okText sends 0 and noText sends 1. The worker passes the server's state, or 9999 on any
 * exception, to FriendHandler, which runs on the looper of the thread that built the adapter.
 * There a state of 0 makes the hosting FriendActivity reload its data, any other value shows a
 * failure toast, and the dialog is dismissed in both cases.
 */
package com.talneza.molishuwu.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.activity.FriendActivity;
import com.talneza.molishuwu.model.Friend;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FriendAskAdapter extends BaseAdapter{
	private Context context = null;
	private ViewHolder viewHolder = null;
	private LayoutInflater inflater = null;
	/**
	 * After construction this is the caller's own list object, not a copy, so add and clear below
	 * change that same list.
	 */
	private List<Friend> dataList = new ArrayList<Friend>();
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	private LoadingDialog dialog;
	/**
	 * The request threads post their results here, so the dialog and toast work runs on the
	 * handler's looper thread, not on the worker.
	 */
	private FriendHandler friendHandler;
	
	public FriendAskAdapter(Context context,List<Friend> dataList) {
		super();
		this.context = context;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(context);
		this.imageOptions = new ImageOptions().createRoundAvatarOptions();
		this.imageLoader = ImageLoader.getInstance();
		if (!this.imageLoader.isInited()) {
			this.imageLoader.init(ImageLoaderConfiguration.createDefault(this.context));
		}
		// Handler needs a Looper, so the adapter must be constructed on a thread that has one,
		// such as the UI thread.
		this.friendHandler = new FriendHandler(Looper.myLooper());
		this.dialog=new LoadingDialog(context, true, null);
	}
	
	@Override
	public int getCount() {
		return this.dataList.size();
	}
	
	@Override
	public Friend getItem(int location) {
		return this.dataList.get(location);
	}
	
	/**
	 * Every row reports id 0, so rows can only be told apart by position.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			this.viewHolder=new ViewHolder();
			// The ListView is passed only so the row's root layout params are resolved against a
			// list parent; attachToRoot false keeps the row unattached.
			convertView = this.inflater.inflate(R.layout.activity_friend_fragment_ask_adapter, new ListView(this.context),
					false);
			this.viewHolder.portraitImg = (ImageView) convertView.findViewById(R.id.portraitImg);
			this.viewHolder.nameText=(TextView) convertView.findViewById(R.id.nameText);
			this.viewHolder.timeText=(TextView) convertView.findViewById(R.id.timeText);
			this.viewHolder.okText=(TextView) convertView.findViewById(R.id.okText);
			this.viewHolder.noText=(TextView) convertView.findViewById(R.id.noText);
			this.viewHolder.messageText=(TextView) convertView.findViewById(R.id.messageText);
			this.viewHolder.descrptionText=(TextView) convertView.findViewById(R.id.descrptionText);
			convertView.setTag(viewHolder);
		} else {
			// A recycled row reuses its holder, and every view is rebound below so nothing from
			// the previous item remains.
			this.viewHolder = (ViewHolder) convertView.getTag();
		}
		
		this.viewHolder.timeText.setText(this.dataList.get(position).getTime());
		this.viewHolder.nameText.setText(this.dataList.get(position).getNickname());
		this.viewHolder.descrptionText.setText(this.dataList.get(position).getDescription());
		// The message line is a fixed prefix string followed by the request message, or by a
		// placeholder string when the message is null.
		this.viewHolder.messageText.setText(context.getString(R.string.friendAskMessage)+(this.dataList.get(position).getMessage()==null?context.getString(R.string.friendAskMessageNone):this.dataList.get(position).getMessage()));
		// The avatar URL is the upload base string with the user's portrait path appended.
		this.imageLoader.displayImage(context.getString(R.string.appIpUpload)+this.dataList.get(position).getPortraitUser(), this.viewHolder.portraitImg, this.imageOptions);
		
		// Listeners are replaced on every bind and capture this position, so the thread reads
		// whatever Friend is at that index of dataList when it runs.
		this.viewHolder.okText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						try{
							Map<String, Object> map=new HashMap<String, Object>();
							map.put("otherUserID", FriendAskAdapter.this.dataList.get(position).getOtherID());
							map.put("operateType", 0);
							String response=new MainService().post(FriendAskAdapter.this.context,"/data/friend/agreeOrDenyFriend", map);
							JSONObject ojb=new JSONObject(response);
							// The integer state field becomes msg.what, and FriendHandler treats 0
							// as success.
							FriendAskAdapter.this.friendHandler.sendEmptyMessage(ojb.getInt("state"));
						}catch(Exception e){
							e.printStackTrace();
							// 9999 stands for any network or JSON failure; it takes the handler's
							// failure branch, so the dialog still closes.
							FriendAskAdapter.this.friendHandler.sendEmptyMessage(9999);
						}
						
					}
				}).start();
			}
		});
		this.viewHolder.noText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						try{
							Map<String, Object> map=new HashMap<String, Object>();
							map.put("otherUserID", FriendAskAdapter.this.dataList.get(position).getOtherID());
							map.put("operateType", 1);
							String response=new MainService().post(FriendAskAdapter.this.context,"/data/friend/agreeOrDenyFriend", map);
							JSONObject ojb=new JSONObject(response);
							FriendAskAdapter.this.friendHandler.sendEmptyMessage(ojb.getInt("state"));
						}catch(Exception e){
							e.printStackTrace();
							FriendAskAdapter.this.friendHandler.sendEmptyMessage(9999);
						}
						
					}
				}).start();
			}
		});
		return convertView;
	}
	
	// add
	public void add(List<Friend> information) {
		// Appends to the list held by the adapter, which may be the caller's list, then refreshes
		// the ListView.
		this.dataList.addAll(information);
		notifyDataSetChanged();
	}
	
	//replace
	public void replace(List<Friend> information) {
		// The reference itself is swapped without copying, so later add and clear calls act on the
		// list passed in here.
		this.dataList=information;
		notifyDataSetChanged();
	}
	
	//clear
	public void clear() {
		this.dataList.clear();
		notifyDataSetChanged();
	}
	
	public List<Friend> getDataList() {
		return dataList;
	}
	
	private class FriendHandler extends Handler{
		public FriendHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The success path casts context to FriendActivity, so the adapter must be hosted by
			// one; getAllData reloads the request list.
			if(msg.what==0){
				((FriendActivity)context).getAllData();
			}else{
				Toast.makeText(context,R.string.toastFailed,Toast.LENGTH_LONG).show();
			}
			dialog.dismiss();
		}
	}
	
	public final class ViewHolder {
		public ImageView portraitImg;
		public TextView nameText;
		public TextView messageText;
		public TextView timeText;
		public TextView okText;
		public TextView noText;
		public TextView descrptionText;
	}
}
