/*
 * Shows the user's own recordings as list rows with time, book name, sentence text and a
 * thumbnail, and plays each recording's audio from the network when its button is tapped. One
 * shared playing index marks the row that shows the running animation. A completion listener,
 * pausePlay, and each play tap change that index and then refresh the list. When delete mode is
 * on, the same button instead opens a confirm dialog and sends a delete request on a background
 * thread. The result comes back through a Handler on the constructing thread, which removes the
 * item or shows a failure toast.
 */
package com.talneza.molishuwu.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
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
import com.talneza.molishuwu.model.MainRecordMyself;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.MusicPlayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**************************************************
 * 录音
 **************************************************/

public class MainRecordAdapter extends BaseAdapter {

	private Context context;																	// 上下文
	private LayoutInflater inflater;															// 布局填充器
	private ViewHolder viewHolder;																// 视图容器
	private List<MainRecordMyself> dataList = new ArrayList<MainRecordMyself>();				// 数据集合
	private MusicPlayer player = new MusicPlayer();												// 音频处理工具类
	/**
	 * Index of the row whose audio is playing; -1 means none, and getView starts the animation
	 * only on the row equal to it.
	 */
	private int lastPosition = -1;																// 前一记录
	/**
	 * Only one animation is kept; getView stops it before taking a new one, so at most one row
	 * animates at a time.
	 */
	private AnimationDrawable animationDrawable;												// 动画
	private DisplayImageOptions imageOptions;													// 显示图片选项
	private ImageLoader imageLoader;															// 图片加载器
	private MyHandler handler;																	// 线程交互
	private DisplayUtil util = new DisplayUtil();												// 屏幕工具类
	private RelativeLayout.LayoutParams params;													// 布局参数
	/**
	 * When true, getView swaps every row's play button for a delete button with a delete handler.
	 */
	private boolean isDelete;																	// 是否删除
	
	//******************************************************************************************
	
	/**
	 * 初始化
	 * 
	 * @param context
	 * @param dataList
	 */
	public MainRecordAdapter(Context context, List<MainRecordMyself> dataList) {
		super();
		this.context = context;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(context);
		// Binds the handler to the calling thread's Looper, so the adapter must be built on a
		// thread that has one, normally the UI thread, because handleMessage edits the list and
		// refreshes views.
		this.handler = new MyHandler(Looper.myLooper());
		this.animationDrawable = new AnimationDrawable();
		
		this.player.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// Clearing the index and refreshing returns the finished row to the static play
				// icon.
				lastPosition = -1;
				notifyDataSetChanged();
			}
		});
		
		this.imageOptions = new ImageOptions().createOptions();
		this.imageLoader = ImageLoader.getInstance();
		if (!this.imageLoader.isInited()) {
			this.imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}
		
		// One shared params object gives every thumbnail a quarter of the first value
		// GetDisplayWindow returns (e.g. 1080 gives 270 px). The context must be an Activity or
		// the cast fails.
		this.params = new RelativeLayout.LayoutParams(util.GetDisplayWindow((Activity)context)[0] / 4, RelativeLayout.LayoutParams.WRAP_CONTENT);
		this.params.addRule(RelativeLayout.CENTER_VERTICAL);
	}
	
	/**
	 * 获取View
	 * 
	 * @param position
	 * @param convertView
	 * @param parent
	 * @return
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// 初始化视图
		if (convertView == null) {
			this.viewHolder = new ViewHolder();
			convertView = this.inflater.inflate(R.layout.activity_main_record_adapter, new ListView(this.context), false);
			this.viewHolder.timeText = (TextView) convertView.findViewById(R.id.timeText);
			this.viewHolder.bookText = (TextView) convertView.findViewById(R.id.bookText);
			this.viewHolder.sentenceText = (TextView) convertView.findViewById(R.id.sentenceText);
			this.viewHolder.sentenceImg = (ImageView) convertView.findViewById(R.id.sentenceImg);
			this.viewHolder.playImg = (ImageView) convertView.findViewById(R.id.playImg);
			this.viewHolder.sentenceImg.setLayoutParams(this.params);
			convertView.setTag(this.viewHolder);
		}
		else {
			this.viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// 设置值
		this.viewHolder.timeText.setText(this.dataList.get(position).getCreateTime());	// 时间
		this.viewHolder.bookText.setText(this.dataList.get(position).getBookName());	// 书名
		// Falls back to the sentence ID when the original text is null.
		this.viewHolder.sentenceText.setText(this.dataList.get(position).getSentenceOriginal() == null ? this.dataList.get(position).getSentenceID() : this.dataList.get(position).getSentenceOriginal());	// 原文
		// The regex adds _270x270 before the last extension of the final path segment, e.g.
		// a/b.jpg becomes a/b_270x270.jpg; a path with no dot after its last slash is left as is.
		this.imageLoader.displayImage(
				this.context.getString(R.string.appIpUpload) + this.dataList.get(position).getImagePath().replaceAll("\\.([^./]*)$", "_270x270.$1"),
				this.viewHolder.sentenceImg,
				this.imageOptions
		);
		
		// 设置播放按钮
		if (this.lastPosition == position) {
			// Stopping the old animation first keeps a recycled view from leaving a second
			// animation running.
			this.animationDrawable.stop();
			this.viewHolder.playImg.setImageResource(R.drawable.animation_play);
			// The drawable comes from the view after setImageResource, because that is the
			// instance that actually animates.
			this.animationDrawable = (AnimationDrawable) this.viewHolder.playImg.getDrawable();
			this.animationDrawable.start();
		}
		else {
			this.viewHolder.playImg.setImageResource(R.drawable.icon_play3);
		}
		
		// 如果是编辑状态
		if (this.isDelete) {
			// 设置删除按钮
			this.viewHolder.playImg.setImageResource(R.drawable.book_record_delete);
			final MainRecordMyself item = this.dataList.get(position);	// 本行的录音, 删除时按它找, 不按下标
			this.viewHolder.playImg.setOnClickListener(new View.OnClickListener() {
				
				/**
				 * 删除
				 */
				public void onClick(View arg0) {
					
					// 显示提示框
					final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					alertDialog.setCanceledOnTouchOutside(true);
					// The custom layout is set on the window after show(), so it replaces the
					// content the dialog builds when shown.
					alertDialog.show();
					Window window = alertDialog.getWindow();
					window.setContentView(R.layout.alert_dialog);
					TextView titleText = (TextView) window.findViewById(R.id.titleText);
					titleText.setText(R.string.bookRecorDeleteTitle);
					
					// 确定
					Button okBtn = (Button) window.findViewById(R.id.okBtn);
					okBtn.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View view) {
							
							// 异步
							new Thread(new Runnable() {
								
								/**
								 * 删除
								 */
								public void run() {
									try {
										// 传递参数
										Map<String, Object> params = new HashMap<String, Object>();
										params.put("recordID", item.getId());
										
										// 请求服务器
										MainService mainService = new MainService();
										// The server reply is parsed as JSON, and its state field
										// becomes the message code; 0 means success to the
										// handler.
										String result = mainService.post(context, "/data/moli/deleteUserRecord", params);
										
										Message message = new Message();
										message.what = new JSONObject(result).getInt("state");
										// The item object rides along so the handler removes by
										// identity, not by an index that may have shifted.
										message.obj = item;
										MainRecordAdapter.this.handler.sendMessage(message);
										
									}
									catch (Exception e) {
										e.printStackTrace();
										// Any network or parse failure sends 9999, which falls
										// into the handler's default branch and shows the failure
										// toast.
										MainRecordAdapter.this.handler.sendEmptyMessage(9999);
									}
								}
							}).start();
							// The dialog closes at once; the list updates later, when the handler
							// receives the result.
							alertDialog.dismiss();
						}
					});
					
					// 取消
					Button noBtn = (Button) window.findViewById(R.id.noBtn);
					noBtn.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View arg0) {
							alertDialog.dismiss();
						}
					});
				}
			});
		}
		else {
			// 设置播放按钮
			this.viewHolder.playImg.setOnClickListener(new View.OnClickListener() {
				
				/**
				 * 播放
				 */
				public void onClick(View v) {
					// Setting the index before refreshing makes the tapped row start its animation
					// and the previous row go back to the icon.
					MainRecordAdapter.this.lastPosition = position;
					MainRecordAdapter.this.player.playWebAudio(MainRecordAdapter.this.context, MainRecordAdapter.this.dataList.get(position).getAudio());
					MainRecordAdapter.this.notifyDataSetChanged();
				}
			});
		}
		
		return convertView;
	}
	
	/**
	 * 暂停音频播放
	 */
	public void pausePlay() {
		// Clears the index before pausing so the refresh shows no row as playing.
		this.lastPosition = -1;
		this.player.pausePlay();
		notifyDataSetChanged();
	}
	
	/**
	 * 停止音频播放
	 */
	public void stopPlay() {
		// Unlike pausePlay, this leaves the index and the views unchanged, so a row can keep its
		// animation until the next refresh.
		this.player.stopPlay();
	}
	
	//******************************************************************************************
	
	/**
	 * 获取个数
	 */
	@Override
	public int getCount() {
		return this.dataList.size();
	}
	
	/**
	 * 添加
	 * 
	 * @param dataList
	 */
	public void add(List<MainRecordMyself> dataList) {
		// Appends to the list object the adapter currently holds, which may be the caller's own
		// list.
		this.dataList.addAll(dataList);
		notifyDataSetChanged();
	}
	
	/**
	 * 替换
	 * 
	 * @param dataList
	 */
	public void replace(List<MainRecordMyself> dataList) {
		// Swaps in the caller's list object; later add or clear calls change that list.
		this.dataList = dataList;
		notifyDataSetChanged();
	}
	
	/**
	 * 清空
	 */
	public void clear() {
		this.dataList.clear();
		notifyDataSetChanged();
	}
	
	//******************************************************************************************

	public List<MainRecordMyself> getDataList(){
		return this.dataList;
	}
	
	public MainRecordMyself getItem(int position){
		return this.dataList.get(position);
	}
	
	public long getItemId(int position){
		// Every row reports id 0.
		return 0;
	}
	
	public boolean isEnabled(int position){
		return true;
	}
	
	public boolean isDelete() {
		return this.isDelete;
	}
	
	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
		// Refreshing makes every visible row switch between play and delete buttons at once.
		notifyDataSetChanged();
	}
	
	public int getLastPosition() {
		return this.lastPosition;
	}
	
	public void setLastPosition(int lastPosition) {
		this.lastPosition = lastPosition;
		notifyDataSetChanged();
	}
	
	//******************************************************************************************
	
	// 视图容器，提高效率防止卡顿
	public final class ViewHolder {
		public TextView timeText;			// 时间
		public TextView bookText;			// 书名
		public TextView sentenceText;		// 内容
		public ImageView sentenceImg;		// 图片
		public ImageView playImg;			// 播放
	}
	
	/**
	 * 线程交互
	 */
	private class MyHandler extends Handler {

		/**
		 * 初始化
		 * 
		 * @param looper
		 */
		public MyHandler(Looper looper) {
			super(looper);
		}
		
		/**
		 * 处理信息
		 */
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// List.remove(Object) drops the first element equal to the item; an item already
				// gone leaves the list unchanged.
				MainRecordAdapter.this.dataList.remove(msg.obj);
				notifyDataSetChanged();
				break;
			default:
				// Every nonzero state, including the 9999 sent on exceptions, lands here.
				Toast.makeText(MainRecordAdapter.this.context, R.string.bookRecorDeleteFailed, Toast.LENGTH_LONG).show();
				break;
			}
		}
	}
}
