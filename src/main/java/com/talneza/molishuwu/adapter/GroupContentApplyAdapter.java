/*
 * Lists applications to join a group and lets the user agree to or refuse each one. Each row shows
 * the applicant's nickname, or the user id when the nickname is null, the application content and
 * a portrait. Agreeing posts the application id, user id and group id to the agree endpoint, while
 * refusing posts only the application id to the refuse endpoint; both run on a worker thread
 * behind a loading dialog. MyHandler, bound to the constructing thread's looper, receives the
 * server state or 9999. It dismisses the dialog, has GroupContentActivity reload and shows a toast
 * chosen by whether the state was 0.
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
import com.talneza.molishuwu.activity.GroupContentActivity;
import com.talneza.molishuwu.model.GroupUser;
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

public class GroupContentApplyAdapter extends BaseAdapter {
	private Context context = null;
	private ViewHolder viewHolder = null;
	private LayoutInflater inflater = null;
	/**
	 * After construction this is the caller's own list object, so add and clear change that same
	 * list.
	 */
	private List<GroupUser> dataList = new ArrayList<GroupUser>();
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	private LoadingDialog dialog;
	/**
	 * Receives the result of each request thread and does all dialog and toast work on its looper
	 * thread.
	 */
	private MyHandler handler;

	public GroupContentApplyAdapter(Context context, List<GroupUser> dataList) {
		super();
		this.context = context;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(context);
		this.dialog = new LoadingDialog(this.context, false, null);
		// Handler needs a Looper, so the adapter must be constructed on a thread that has one,
		// such as the UI thread.
		this.handler = new MyHandler(Looper.myLooper());
		this.imageOptions = new ImageOptions().createEllipseAvatarOptions(5);
		this.imageLoader = ImageLoader.getInstance();
		if (!this.imageLoader.isInited()) {
			this.imageLoader.init(ImageLoaderConfiguration.createDefault(this.context));
		}
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			this.viewHolder = new ViewHolder();
			convertView = this.inflater.inflate(R.layout.activity_group_content_adapter, new ListView(this.context),
					false);
			this.viewHolder.coverImg = (ImageView) convertView.findViewById(R.id.coverImg);
			this.viewHolder.nickText = (TextView) convertView.findViewById(R.id.nickText);
			this.viewHolder.descriptionText = (TextView) convertView.findViewById(R.id.descriptionText);
			this.viewHolder.okText = (TextView) convertView.findViewById(R.id.okText);
			this.viewHolder.noText = (TextView) convertView.findViewById(R.id.noText);
			convertView.setTag(viewHolder);
		} else {
			this.viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// A null nickname falls back to the applicant's user id, so the name field is not left
		// empty when only the id is known.
		this.viewHolder.nickText.setText(this.dataList.get(position).getNickname() == null ? this.dataList
				.get(position).getUserID() : this.dataList.get(position).getNickname());
		this.viewHolder.descriptionText.setText(this.dataList.get(position).getContent());
		// Listeners are rebound on every bind and capture this position; the thread reads the
		// GroupUser at that index when it runs.
		this.viewHolder.okText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							// The agree call needs the application, the applicant and the group.
							map.put("applyID", GroupContentApplyAdapter.this.dataList.get(position).getId());
							map.put("userID", GroupContentApplyAdapter.this.dataList.get(position).getUserID());
							map.put("groupID", GroupContentApplyAdapter.this.dataList.get(position).getGroupID());
							String response = new MainService().post(GroupContentApplyAdapter.this.context,
									"/data/LearnGroup/agreeLearnGroupApply", map);
							JSONObject ojb = new JSONObject(response);
							if (handler != null) {
								// The integer state field becomes msg.what; MyHandler treats 0 as
								// success.
								handler.sendEmptyMessage(ojb.getInt("state"));
							}
						} catch (Exception e) {
							e.printStackTrace();
							if (handler != null) {
								// 9999 stands for any network or JSON failure and produces the
								// failure toast.
								handler.sendEmptyMessage(9999);
							}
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
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							// Refusing sends only the application id.
							map.put("applyID", GroupContentApplyAdapter.this.dataList.get(position).getId());
							String response = new MainService().post(GroupContentApplyAdapter.this.context,
									"/data/LearnGroup/refuseLearnGroupApply", map);
							JSONObject ojb = new JSONObject(response);
							if (handler != null) {
								handler.sendEmptyMessage(ojb.getInt("state"));
							}
						} catch (Exception e) {
							e.printStackTrace();
							if (handler != null) {
								handler.sendEmptyMessage(9999);
							}
						}
						
					}
				}).start();
			}
		});
		
		// The portrait URL is the upload base string with the applicant's portrait path appended.
		this.imageLoader.displayImage(
				context.getString(R.string.appIpUpload) + this.dataList.get(position).getPortraitUser(),
				this.viewHolder.coverImg, this.imageOptions);
		
		return convertView;
	}
	
	@Override
	public int getCount() {
		return this.dataList.size();
	}
	
	@Override
	public GroupUser getItem(int location) {
		return this.dataList.get(location);
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Rows are not selectable as a whole; the agree and refuse buttons have their own
		// listeners.
		return false;
	}
	
	// add
	public void add(List<GroupUser> information) {
		this.dataList.addAll(information);
		notifyDataSetChanged();
	}
	
	// replace
	public void replace(List<GroupUser> information) {
		// Swaps the reference without copying, so later add and clear calls act on the list passed
		// in here.
		this.dataList = information;
		notifyDataSetChanged();
	}
	
	// clear
	public void clear() {
		this.dataList.clear();
		notifyDataSetChanged();
	}
	
	public List<GroupUser> getDataList() {
		return dataList;
	}
	
	public final class ViewHolder {
		public ImageView coverImg;
		public TextView nickText;
		public TextView descriptionText;
		public TextView okText;
		public TextView noText;
	}
	
	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The dialog closes and the activity reloads on success and failure alike; context
			// must be a GroupContentActivity or the cast fails.
			dialog.dismiss();
			((GroupContentActivity) context).getData();
			// State 0 gives the success toast; every other value, 9999 included, gives the failure
			// toast.
			if (msg.what == 0) {
				Toast.makeText(context, R.string.MainSettingGroupContentToastOk, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, R.string.MainSettingGroupContentToastNo, Toast.LENGTH_LONG).show();
			}
		}
	}
}
