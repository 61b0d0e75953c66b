/*
 * Shows a list of Group records two per row in a ListView: row n binds the groups at indexes 2n
 * and 2n+1. The type passed to the constructor decides what each card's button does. With type 1
 * it opens MainGroupContentActivity with the group as JSON; with any other type it opens a dialog
 * that posts a join request on a worker thread. The worker sends the server's "state" value, or
 * 9999 on failure, to a Handler on the constructing thread's looper, which closes the loading
 * dialog and shows a toast. The context must be an Activity, because the constructor casts it to
 * size the cover images.
 */
package com.talneza.molishuwu.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.talneza.molishuwu.R;
import com.talneza.molishuwu.activity.MainGroupContentActivity;
import com.talneza.molishuwu.model.Group;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.DisplayUtil;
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

public class MainGroupAdapter extends BaseAdapter {

	private Context context = null;
	/**
	 * Holds only the holder of the row being bound by the current getView call; it keeps no state
	 * for any position between calls.
	 */
	private ViewHolder viewHolder = null;
	private LayoutInflater inflater = null;
	/**
	 * The constructor replaces this empty list with the caller's list. add and clear change that
	 * same list in place, so the caller sees their changes.
	 */
	private List<Group> dataList = new ArrayList<Group>();
	/**
	 * Bound to the looper of the thread that built the adapter, so worker results are handled on
	 * that thread.
	 */
	private MyHandler handler;
	/**
	 * One loading dialog for all cards: shown before a join request starts and dismissed in
	 * MyHandler.handleMessage.
	 */
	private LoadingDialog dialog;
	private DisplayImageOptions imageOptions;	
    private ImageLoader imageLoader;
    /**
     * 1 selects the "go in" button that opens the group; any other value selects the join-request
     * button.
     */
    private int type;
    /**
     * Side length in pixels of the square cover images: 20% of the first value from
     * GetDisplayWindow, truncated (1080 gives 216).
     */
    private int portrait;
    /**
     * 10dp in pixels, used as the bottom padding between rows.
     */
    private int dp10;
	public MainGroupAdapter(Context _context,List<Group> dataList,int type){
		this.context = _context;
		this.dataList = dataList;
		this.type=type;
		inflater = LayoutInflater.from(context);
		handler = new MyHandler(Looper.myLooper());
		dialog=new LoadingDialog(context,false,null);
		imageOptions=new ImageOptions().createRoundAvatarNoneOptions();
		imageLoader=ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, so it is set up only the first time any adapter
        // is built.
        if(!imageLoader.isInited()){
        	imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }	
        DisplayUtil displayUtil=new DisplayUtil();
        // Throws ClassCastException if the context is not an Activity.
        int[] display=displayUtil.GetDisplayWindow((Activity)context);
        portrait=(int) (display[0]*0.2);
        dp10=displayUtil.dp2px(context, 10);
	}
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row view is inflated and its child views are cached in a holder. The cover images
		// are resized only here, because recycled views keep their layout params.
		if ((convertView) == null) {
			viewHolder = new ViewHolder();
			// Inflating against a throwaway parent with attachToRoot false lets the root's layout
			// attributes apply without attaching the view.
			convertView = inflater.inflate(R.layout.activity_group_adapter, new ListView(context), false);
			viewHolder.newText1 = (TextView)convertView.findViewById(R.id.newText1);
			viewHolder.newText2 = (TextView)convertView.findViewById(R.id.newText2);
			viewHolder.nameText1 = (TextView)convertView.findViewById(R.id.nameText1);
			viewHolder.nameText2 = (TextView)convertView.findViewById(R.id.nameText2);
			viewHolder.descriptionText1 = (TextView)convertView.findViewById(R.id.descriptionText1);
			viewHolder.descriptionText2 = (TextView)convertView.findViewById(R.id.descriptionText2);
			viewHolder.numText1 = (TextView)convertView.findViewById(R.id.numText1);
			viewHolder.numText2 = (TextView)convertView.findViewById(R.id.numText2);
			viewHolder.coverImg1 = (ImageView)convertView.findViewById(R.id.coverImg1);
			viewHolder.coverImg2 = (ImageView)convertView.findViewById(R.id.coverImg2);
			viewHolder.joinLayout1 = (LinearLayout)convertView.findViewById(R.id.joinLayout1);
			viewHolder.joinLayout2 = (LinearLayout)convertView.findViewById(R.id.joinLayout2);
			viewHolder.joinText1 = (TextView)convertView.findViewById(R.id.joinText1);
			viewHolder.joinText2 = (TextView)convertView.findViewById(R.id.joinText2);
			viewHolder.joinImg1 = (ImageView)convertView.findViewById(R.id.joinImg1);
			viewHolder.joinImg2 = (ImageView)convertView.findViewById(R.id.joinImg2);
			viewHolder.addLayout1 = (LinearLayout)convertView.findViewById(R.id.addLayout1);
			viewHolder.addLayout2 = (LinearLayout)convertView.findViewById(R.id.addLayout2);
			viewHolder.contentLayout1 = (RelativeLayout)convertView.findViewById(R.id.contentLayout1);
			viewHolder.contentLayout2 = (RelativeLayout)convertView.findViewById(R.id.contentLayout2);	
			RelativeLayout.LayoutParams params1=(RelativeLayout.LayoutParams) viewHolder.coverImg1.getLayoutParams();
			params1.width=portrait;
			params1.height=portrait;
			viewHolder.coverImg1.setLayoutParams(params1);
			
			RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) viewHolder.coverImg2.getLayoutParams();
			params.width=portrait;
			params.height=portrait;
			viewHolder.coverImg2.setLayoutParams(params);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The left slot shows index position*2. With 5 groups, row 2 shows index 4 on the left,
		// and the right slot is hidden because index 5 does not exist.
		if(position*2<dataList.size()){
			// Visibility is set on every bind because a recycled row may have been hidden for a
			// shorter list.
			viewHolder.contentLayout1.setVisibility(View.VISIBLE);;
			viewHolder.addLayout1.setVisibility(View.INVISIBLE);
			viewHolder.nameText1.setText(dataList.get(position*2).getGroupName());
			viewHolder.descriptionText1.setText(dataList.get(position*2).getDescription());
			viewHolder.numText1.setText(dataList.get(position*2).getNum()+"");
			// The unread badge is capped at 99 (150 shows "99") and is removed entirely when the
			// count is zero or less.
			if(dataList.get(position*2).getNewMessageNum()>0){
				viewHolder.newText1.setText((dataList.get(position*2).getNewMessageNum()>99?99:dataList.get(position*2).getNewMessageNum())+"");
				viewHolder.newText1.setVisibility(View.VISIBLE);
			}else{
				viewHolder.newText1.setVisibility(View.GONE);
			}
			if(type==1){
				viewHolder.joinLayout1.setBackgroundResource(R.drawable.group_my_goin_bg);
				viewHolder.joinText1.setText(R.string.MainSettingGroupMyGoin);
				viewHolder.joinImg1.setImageResource(R.drawable.group_my_goin);
				// The listener is set again on every bind, so a recycled view never keeps a
				// listener that captured an earlier position.
				viewHolder.joinLayout1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(context, MainGroupContentActivity.class);
						// The target activity receives the whole group as a fastjson string under
						// the "group" key.
						intent.putExtra("group", JSON.toJSONString(dataList.get(position*2)));
						context.startActivity(intent);
					}
				});	
			}else{
				viewHolder.joinLayout1.setBackgroundResource(R.drawable.group_my_join_bg);
				viewHolder.joinText1.setText(R.string.MainSettingGroupMyJoin);
				viewHolder.joinImg1.setImageResource(R.drawable.group_my_join);
				viewHolder.joinLayout1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final AlertDialog alertDialog= new AlertDialog.Builder(context).create();
						// After show(), the window content is replaced with the same layout. The
						// fields are then looked up through the window, so they must be read only
						// after show().
						alertDialog.setView(inflater.inflate(R.layout.activity_main_group_fragment_join_dialog, new LinearLayout(context), false));
						alertDialog.setCanceledOnTouchOutside(true);
						alertDialog.show();
						@SuppressWarnings("deprecation")
						Window window = alertDialog.getWindow();
						window.setContentView(R.layout.activity_main_group_fragment_join_dialog);
						final EditText msgEdit=(EditText)window.findViewById(R.id.msgEdit);
						// Pre-fills the request message with the user's nickname, or with the user
						// id when there is no nickname.
						if(ApplicationAttrs.getInstance().getUserInfo().getNickname()==null){
							msgEdit.setText(context.getString(R.string.MainSettingGroupMyJoinHint,ApplicationAttrs.getInstance().getUserInfo().getId()));
						}else{
							msgEdit.setText(context.getString(R.string.MainSettingGroupMyJoinHint,ApplicationAttrs.getInstance().getUserInfo().getNickname()));
						}
						Button okBtn=(Button)window.findViewById(R.id.okBtn);
						okBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The request dialog closes and the shared loading dialog opens
								// before the thread starts; MyHandler closes the loading dialog
								// when the result arrives.
								alertDialog.dismiss();
								dialog.show();
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											MainService mainService = new MainService();
											Map<String, Object> requestMap = new HashMap<String, Object>();
											requestMap.put("groupID", dataList.get(position*2).getId());
											requestMap.put("content",msgEdit.getText().toString());
											// Blocking network call, which is why it runs on its
											// own thread instead of the UI thread.
											String result=mainService.post(context,"/data/LearnGroup/applyLearnGroup",requestMap);
											if(handler!=null){
												// The integer "state" field becomes the message
												// code. The return skips the 9999 fallback below; a
												// failed call or unparsable reply throws and falls
												// through to it instead.
												handler.sendEmptyMessage(new JSONObject(result).getInt("state"));
												return;
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										if(handler!=null){
											// 9999 stands for any exception. MyHandler treats it
											// like every other non-zero code and shows the failure
											// toast.
											handler.sendEmptyMessage(9999);
										}
									}
								}).start();	
							}
						});
						Button noBtn=(Button)window.findViewById(R.id.noBtn);
						noBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertDialog.dismiss();
							}
						});
					}
				});
			}
			// Image URL is the appIpUpload string resource followed by the group's img value.
			imageLoader.displayImage(context.getString(R.string.appIpUpload)+dataList.get(position*2).getImg(), viewHolder.coverImg1, imageOptions);
		}else{
			// INVISIBLE rather than GONE keeps the slot's space in the row layout.
			viewHolder.contentLayout1.setVisibility(View.INVISIBLE);
			viewHolder.addLayout1.setVisibility(View.INVISIBLE);
		}
		// The right slot binds index position*2+1 with the same steps as the left slot. It is
		// empty only on the last row when the list size is odd.
		if(position*2+1<dataList.size()){
			viewHolder.contentLayout2.setVisibility(View.VISIBLE);
			viewHolder.addLayout2.setVisibility(View.INVISIBLE);
			viewHolder.nameText2.setText(dataList.get(position*2+1).getGroupName());
			viewHolder.descriptionText2.setText(dataList.get(position*2+1).getDescription());
			viewHolder.numText2.setText(dataList.get(position*2+1).getNum()+"");
			if(dataList.get(position*2+1).getNewMessageNum()>0){
				viewHolder.newText2.setText((dataList.get(position*2+1).getNewMessageNum()>99?99:dataList.get(position*2+1).getNewMessageNum())+"");
				viewHolder.newText2.setVisibility(View.VISIBLE);
			}else{
				viewHolder.newText2.setVisibility(View.GONE);
			}
			if(type==1){
				viewHolder.joinLayout2.setBackgroundResource(R.drawable.group_my_goin_bg);
				viewHolder.joinText2.setText(R.string.MainSettingGroupMyGoin);
				viewHolder.joinImg2.setImageResource(R.drawable.group_my_goin);
				viewHolder.joinLayout2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(context, MainGroupContentActivity.class);
						intent.putExtra("group", JSON.toJSONString(dataList.get(position*2+1)));
						context.startActivity(intent);
					}
				});	
			}else{
				viewHolder.joinLayout2.setBackgroundResource(R.drawable.group_my_join_bg);
				viewHolder.joinText2.setText(R.string.MainSettingGroupMyJoin);
				viewHolder.joinImg2.setImageResource(R.drawable.group_my_join);
				// Same join dialog and request as the left card, but for the group at index
				// position*2+1.
				viewHolder.joinLayout2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final AlertDialog alertDialog= new AlertDialog.Builder(context).create();
						alertDialog.setView(inflater.inflate(R.layout.activity_main_group_fragment_join_dialog, new LinearLayout(context), false));
						alertDialog.setCanceledOnTouchOutside(true);
						alertDialog.show();
						@SuppressWarnings("deprecation")
						Window window = alertDialog.getWindow();
						window.setContentView(R.layout.activity_main_group_fragment_join_dialog);
						final EditText msgEdit=(EditText)window.findViewById(R.id.msgEdit);
						if(ApplicationAttrs.getInstance().getUserInfo().getNickname()==null){
							msgEdit.setText(context.getString(R.string.MainSettingGroupMyJoinHint,ApplicationAttrs.getInstance().getUserInfo().getId()));
						}else{
							msgEdit.setText(context.getString(R.string.MainSettingGroupMyJoinHint,ApplicationAttrs.getInstance().getUserInfo().getNickname()));
						}
						Button okBtn=(Button)window.findViewById(R.id.okBtn);
						okBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertDialog.dismiss();
								dialog.show();
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											MainService mainService = new MainService();
											Map<String, Object> requestMap = new HashMap<String, Object>();
											// The group id is read at click time from dataList
											// through the position captured when the row was
											// bound.
											requestMap.put("groupID", dataList.get(position*2+1).getId());
											requestMap.put("content",msgEdit.getText().toString());
											String result=mainService.post(context,"/data/LearnGroup/applyLearnGroup",requestMap);
											if(handler!=null){
												handler.sendEmptyMessage(new JSONObject(result).getInt("state"));
												return;
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										if(handler!=null){
											handler.sendEmptyMessage(9999);
										}
									}
								}).start();	
							}
						});
						Button noBtn=(Button)window.findViewById(R.id.noBtn);
						noBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertDialog.dismiss();
							}
						});
					}
				});
			}
			imageLoader.displayImage(context.getString(R.string.appIpUpload)+dataList.get(position*2+1).getImg(), viewHolder.coverImg2, imageOptions);
		}else{
			// On an odd-sized list's last row the right card stays invisible but keeps its space,
			// so the single left card stays at half width.
			viewHolder.contentLayout2.setVisibility(View.INVISIBLE);
			viewHolder.addLayout2.setVisibility(View.INVISIBLE);
		}
		// no bottom spacing after the last row
		if(position==getCount()-1){
			convertView.setPadding(0, 0, 0, 0);
		}else{
			// Padding is set in both branches because a recycled view may have been the last row
			// before.
			convertView.setPadding(0, 0, 0, dp10);
		}
		return convertView;
	}
	
	@Override
	public int getCount() {
		// Number of rows is size/2 rounded up: 4 groups give 2 rows, 5 give 3, and 0 gives 0.
		return dataList.size()%2==0?dataList.size()/2:dataList.size()/2+1;
	}
	
	/**
	 * Appends in place to the current list, which may be the list the caller passed in.
	 */
	public void add(List<Group> _dataList) {
		this.dataList.addAll(_dataList);
		super.notifyDataSetChanged();
	}	
	
	public void replace(List<Group> _dataList) {
		// Keeps the caller's list by reference, so later add and clear calls change that list.
		this.dataList = _dataList;
		super.notifyDataSetChanged();
	}	
	
	public void clear() {
		dataList.clear();
		super.notifyDataSetChanged();
	}		
	
	public List<Group> getDataList(){
		return dataList;
	}

	@Override
	public Group getItem(int position) {
		// Indexes the group list directly by position, so the result is the group at list index
		// position, not a group of row position.
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// All rows are disabled, so the ListView treats no row as clickable; interaction goes only
		// through the join buttons' own listeners.
		return false;
	}
	
	/**
	 * Fields ending in 1 belong to the left card of a row, those ending in 2 to the right card.
	 */
	public final class ViewHolder {
		public TextView newText1, newText2;
		public TextView nameText1, nameText2;
		public TextView descriptionText1, descriptionText2;
		public TextView numText1, numText2;
		public TextView joinText1, joinText2;
		public ImageView coverImg1, coverImg2;
		public ImageView joinImg1, joinImg2;
		public LinearLayout joinLayout1, joinLayout2;
		public LinearLayout addLayout1, addLayout2;
		public RelativeLayout contentLayout1, contentLayout2;
	}
	
	
	/**
	 * Runs on the adapter's looper and turns a join-request result code into UI feedback.
	 */
	private class MyHandler extends Handler{
		public MyHandler(Looper looper){
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dialog.dismiss();
			// Only code 0 counts as success; any other server state, and the 9999 failure code,
			// shows the failure toast.
			if(msg.what==0){
				Toast.makeText(context, R.string.MainSettingGroupMyJoinToastOk, Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(context, R.string.MainSettingGroupMyJoinToastNo, Toast.LENGTH_LONG).show();
			}
		}
	}	
}
