/*
 * Shows friends with avatar, name, time and description, each row with a delete action. Tapping
 * delete opens a confirmation dialog. Confirming shows a loading dialog and posts the friend's
 * otherUserID to the remove-friend endpoint on a new thread. The reply's JSON "state" is sent to
 * FriendHandler, which runs on the thread that built the adapter. On state 0 the handler asks the
 * FriendActivity context to reload its data, otherwise it shows a failure toast, and it dismisses
 * the loading dialog in both cases.
 */
package com.talneza.molishuwu.adapter;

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

public class FriendAddedAdapter extends BaseAdapter {
	
	private Context context;
	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	/**
	 * Bound to the constructing thread's Looper, so handleMessage runs there and can touch dialogs
	 * and views.
	 */
	private FriendHandler friendHandler;
	/**
	 * One loading dialog is shared by every row's delete request and is dismissed only by
	 * FriendHandler.
	 */
	private LoadingDialog dialog;
	private DisplayImageOptions imageOptions;
	
	private ViewHolder viewHolder;
	private List<Friend> dataList = new ArrayList<Friend>();

	public FriendAddedAdapter(Context context, List<Friend> dataList){
		this.context = context;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(context);
		this.imageOptions = new ImageOptions().createRoundAvatarOptions();
		
		this.imageLoader = ImageLoader.getInstance();
		if(!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		
		// Looper.myLooper() is null on a thread without a looper, so the adapter must be built on
		// a looper thread such as the UI thread.
		this.friendHandler = new FriendHandler(Looper.myLooper());
		this.dialog = new LoadingDialog(context, true, null);
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		if(view == null){
			viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.activity_friend_fragment_added_adapter, new ListView(context), false);
            viewHolder.portraitImg = (ImageView) view.findViewById(R.id.portraitImg);
            viewHolder.nameText = (TextView) view.findViewById(R.id.nameText);
            viewHolder.deleteText = (TextView) view.findViewById(R.id.deleteText);
            viewHolder.timeText = (TextView) view.findViewById(R.id.timeText);
            viewHolder.descrptionText = (TextView) view.findViewById(R.id.descrptionText);
            view.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) view.getTag();
		}
		
        viewHolder.timeText.setText(dataList.get(position).getTime());
        viewHolder.nameText.setText(dataList.get(position).getNickname());
        viewHolder.descrptionText.setText(dataList.get(position).getDescription());
		imageLoader.displayImage(context.getString(R.string.appIpUpload)+dataList.get(position).getPortraitUser(), viewHolder.portraitImg, imageOptions);
		// The listener is replaced on every bind, so a reused row always deletes the friend at its
		// current position.
		viewHolder.deleteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setCanceledOnTouchOutside(true);
				// The custom layout is set after show() so it replaces the content the AlertDialog
				// installs when first shown.
				alertDialog.show();
				final Window window = alertDialog.getWindow();
				window.setContentView(R.layout.alert_dialog);
				
				TextView titleText = (TextView) window.findViewById(R.id.titleText);
				titleText.setText(R.string.friendAddedDelete);
				
				Button okBtn = (Button) window.findViewById(R.id.okBtn);
				okBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Map<String, Object> params = new HashMap<String, Object>();
									// The friend's other-user ID is read from the list when the
									// worker thread runs.
									params.put("otherUserID", dataList.get(position).getOtherID());
									MainService mainService = new MainService();
									String json = mainService.post(context, "/data/friend/removeFriend", params);
									// The server's state value becomes the message code, and
									// FriendHandler treats 0 as success.
									friendHandler.sendEmptyMessage(new JSONObject(json).getInt("state"));
								} catch (Exception e) {
									e.printStackTrace();
									// Any failure, such as a network error, unparsable JSON or a
									// missing "state" key, sends 9999, which the handler treats
									// like any other non-zero state.
									friendHandler.sendEmptyMessage(9999);
								}
							}
						}).start();
						// The confirmation closes at once, while the loading dialog stays up until
						// the handler receives the result.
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
		return view;
	}
	
	@Override
	public int getCount() {
		return dataList.size();
	}
	
	public void add(List<Friend> dataList){
		this.dataList.addAll(dataList);
		notifyDataSetChanged();
	}
	
	public void replace(List<Friend> dataList){
		this.dataList = dataList;
		notifyDataSetChanged();
	}
	
	public void clear(){
		this.dataList.clear();
		notifyDataSetChanged();
	}
	
	public List<Friend> getDataList(){
		return dataList;
	}
	
	@Override
	public Friend getItem(int position) {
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
	
	private class FriendHandler extends Handler{
		public FriendHandler(Looper myLooper) {
			super(myLooper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The cast requires the adapter's context to be a FriendActivity whenever a removal
			// succeeds.
			if(msg.what == 0)
				((FriendActivity)context).getAllData();
			else
				Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_LONG).show();
			
			// Dismissed after success and after failure, so the loading dialog never stays open
			// once a result arrives.
			dialog.dismiss();
		}
	}
	
	public final class ViewHolder{
        public ImageView portraitImg;
        public TextView nameText;
        public TextView deleteText;
        public TextView timeText;
        public TextView descrptionText;
	}

}
