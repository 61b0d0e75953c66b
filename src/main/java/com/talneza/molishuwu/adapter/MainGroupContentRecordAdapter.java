/*
 * Lists books in a list view, each row showing a cover, a name, a record date and a play button
 * that plays that book's audio records one after another through one shared player. Playback state
 * lives in three fields: the row being played, the record within it, and whether sound is running.
 * Button taps set that state, the completion listener moves it forward, and each row's icon is
 * redrawn from it after every change. Replacing or clearing the list resets playback first.
 */
package com.talneza.molishuwu.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.MainGroupBook;
import com.talneza.molishuwu.model.MainGroupBookRecord;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.MusicPlayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MainGroupContentRecordAdapter extends BaseAdapter {

	private Context context = null;
	private ViewHolder viewHolder = null;
	private LayoutInflater inflater = null;
	private List<MainGroupBook> dataList = new ArrayList<MainGroupBook>();
	/**
	 * Position in dataList of the book being played, or -1 when none; playContentIndex is the
	 * index into that book's record list.
	 */
	private int playIndex=-1;
	private int playContentIndex=-1;
	/**
	 * False while paused with playIndex kept, so tapping the same row resumes instead of
	 * restarting.
	 */
	private boolean isPlaying;
	private MusicPlayer player = new MusicPlayer();
	
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader ;
	public MainGroupContentRecordAdapter(Context context,
			List<MainGroupBook> dataList) {
		this.context = context;
		this.dataList = dataList;
		inflater = LayoutInflater.from(context);
		imageOptions = new ImageOptions().createEllipseOptions(5);
		imageLoader = ImageLoader.getInstance();  
		// The loader is shared by the whole process, so only the first adapter to get here
		// configures it.
		if(!imageLoader.isInited()){  
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));  
        }
		// when one record finishes, continue with the next record of the same book
		player.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Acts only while a row is active and not paused. For a book with 3 records,
				// finishing record 2 makes playContentIndex 3, which is not below 3, so the state
				// resets and the row goes back to the still icon.
				if (playIndex!=-1) {
					if(player != null && isPlaying){
						playContentIndex++;
						List<MainGroupBook> books = MainGroupContentRecordAdapter.this.dataList;
						if (playContentIndex<books.get(playIndex).getRecordList().size()) {
							isPlaying = true;		
							player.playWebAudio(MainGroupContentRecordAdapter.this.context, books.get(playIndex).getRecordList().get(playContentIndex).getAudio());
						}else {
							isPlaying = false;
							playIndex = -1;
							playContentIndex = -1;
							notifyDataSetChanged();
						}												
					}
				}
			}
		});		
	}

	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null){
			viewHolder = new ViewHolder();
			// Inflating against a throwaway ListView with attachToRoot false gives the row
			// list-style layout params without attaching it anywhere.
			convertView = inflater.inflate(R.layout.activity_main_group_content_adapter, new ListView(context), false);
			viewHolder.coverImg = (ImageView) convertView.findViewById(R.id.coverImg);
			viewHolder.nickText = (TextView) convertView.findViewById(R.id.nickText);
			viewHolder.descriptionText = (TextView) convertView.findViewById(R.id.descriptionText);
			viewHolder.playImg = (ImageView) convertView.findViewById(R.id.playImg);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.nickText.setText(dataList.get(position).getName());
	    // The first ten characters of the record time are shown; a shorter string makes substring
	    // throw.
	    viewHolder.descriptionText.setText(dataList.get(position).getRecordTime().substring(0, 10));
		
		viewHolder.playImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap on the active row only toggles pause and resume, and keeps the current
				// record.
				if (playIndex == position) {
					if(isPlaying){
						isPlaying = false;
						player.pausePlay();
						notifyDataSetChanged();
					}else{
				     	isPlaying = true;
				     	player.startPlay();
				     	notifyDataSetChanged();
					}
			    }else {
			    	// A tap on another row starts its first record; a book with no records clears
			    	// the state and pauses whatever was playing.
			    	if (dataList.get(position).getRecordList().size()>0) {
			    		isPlaying = true;
					    playIndex = position;
					    playContentIndex = 0;
				     	player.playWebAudio(context, dataList.get(playIndex).getRecordList().get(playContentIndex).getAudio());
					}else {
						isPlaying = false;
						playIndex = -1;
						playContentIndex = -1;
						player.pausePlay();
					}
			    	notifyDataSetChanged();
				}
			}
		});
		
		
		// Recycled views carry the old icon, so both branches must set it; the cast requires the
		// play drawable to be an animation list.
		if (isPlaying&&playIndex== position) {
			viewHolder.playImg.setImageResource(R.drawable.main_group_content_play);
			AnimationDrawable animationDrawable = (AnimationDrawable) viewHolder.playImg.getDrawable();
			animationDrawable.start();
		}else {
			viewHolder.playImg.setImageResource(R.drawable.main_group_content_play3);
		}
		imageLoader.displayImage(context.getString(R.string.appIpUpload)+ dataList.get(position).getCoverPath(), viewHolder.coverImg, imageOptions);

		return convertView;
	}
	
	/**
	 * Unlike an in-row pause, this drops both indices, so the next tap starts again from the first
	 * record.
	 */
	public void pausePlay(){
		isPlaying = false;
		player.pausePlay();
		playIndex = -1;
		playContentIndex = -1;
		notifyDataSetChanged();
	}
	
	public void stopPlay(){
		isPlaying = false;
		player.stopPlay();
		// After this the player is null, so this is meant as the last call on the adapter.
		player = null;
	}
  
	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public MainGroupBook getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	public void add(List<MainGroupBook> dataList){
		// The constructor keeps the caller's list itself, so appending here also grows that list.
		this.dataList.addAll(dataList);
		notifyDataSetChanged();
	}
	
	public void replace(List<MainGroupBook> dataList){
		pausePlay();//正在播的下标属于旧列表
		this.dataList = dataList;
		notifyDataSetChanged();
	}
	
	public void clear(){
		pausePlay();//正在播的下标属于旧列表
		dataList.clear();
		notifyDataSetChanged();
	}
	
	public List<MainGroupBook> getDataList(){
		return dataList;
	}
	
	@Override
	public boolean isEnabled(int position){
	    // Rows take no list clicks; only the play button inside each row responds.
	    return false;
	}
	
	public final class ViewHolder{
		public ImageView coverImg;//封面
		public TextView nickText;//昵称
		public TextView descriptionText;//时间
		public ImageView playImg;
	}
}
