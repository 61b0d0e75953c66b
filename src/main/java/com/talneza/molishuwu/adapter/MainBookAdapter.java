/*
 * Binds a flat list of books into a list view that shows two books per row, each as a card with a
 * cover, author avatar, title, price, read and like counts, and status badges. The constructor
 * sizes covers, avatars and delete buttons from the screen once, and every row shares those layout
 * params. getView maps row p to books 2p and 2p+1, and in delete mode a tap toggles a book's index
 * in deleteList. Leaving delete mode through setDelete asks for confirmation, then sends one
 * request per marked book on a worker thread. CollectHandler removes the confirmed books on the
 * thread that built the adapter.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.BookOpenUtil;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.molishuwu.weidgets.SelectableRoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainBookAdapter extends BaseAdapter{
	private Context context=null;
	/**
	 * Holder of the row being bound; getView reassigns it on each call, so its contents are only
	 * meaningful inside that call.
	 */
	private ViewHolder viewHolder=null;
	private LayoutInflater inflater=null;
	/**
	 * Flat list of books; the row count and both slot indexes derive from it. replace stores the
	 * caller's list itself, so later add, clear and removals change that same list.
	 */
	private List<Book> dataList=new ArrayList<Book>();
	private boolean isDelete;//判断是否有删除标志
	private DisplayUtil displayUtil=new DisplayUtil();
	private int[] display=new int[2];
	/**
	 * Holds flat dataList indexes, not row positions, of books marked for removal; a finished
	 * request or a cancel replaces it with a new empty list.
	 */
	private List<Integer> deleteList=new ArrayList<Integer>();//待删除列表
	private DisplayImageOptions imageOptions;
	private DisplayImageOptions avatarOptions;
	private ImageLoader imageLoader;
	private RelativeLayout.LayoutParams params;//图片高
	private RelativeLayout.LayoutParams portraitParams;//图片头像
	private RelativeLayout.LayoutParams deleteParams;//删除按钮
	private CollectHandler collectHandler;//收藏回调
	private LoadingDialog dialog;
	private String like;
	private String read;
	/**
	 * Needs an Activity context, because the screen lookup casts to Activity. It also needs a
	 * thread with a Looper, because CollectHandler is bound to Looper.myLooper(), so collection
	 * results arrive on the constructing thread.
	 */
	public MainBookAdapter(Context context,
			List<Book> dataList) {
		this.context=context;
		this.dataList=dataList;
		inflater=LayoutInflater.from(context);
		imageOptions=new ImageOptions().createOptions();
		avatarOptions=new ImageOptions().createRoundAvatarOptions();
		imageLoader = ImageLoader.getInstance();
		// 初始化imageloader ，第一个参数是上下文，初始化一次，如果重复,那么就以第一次为主
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}
		display=displayUtil.GetDisplayWindow((Activity) context);//屏幕尺寸
		// Cover height is display[0]*0.46*0.55; with display[0] = 1080 that gives 273 px. These
		// params are built once, and the same instances are set on the views of every row.
		int height=(int)(display[0]*0.46*0.55);
		params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,height);
		portraitParams=new RelativeLayout.LayoutParams((int)(display[0]*0.13),(int)(display[0]*0.13));
		// The avatar is display[0]*0.13 square, and its top margin sets it over the lower third of
		// the cover. With 1080 the size is 140 and the margin is 273 - 140*2/3 = 273 - 93 = 180.
		portraitParams.setMargins(displayUtil.dp2px(context, 5),height-(int)(display[0]*0.13)*2/3, 0, 0);
		deleteParams=new RelativeLayout.LayoutParams((int)(display[0]*0.12), (int)(display[0]*0.12));
		deleteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		collectHandler=new CollectHandler(Looper.myLooper());
		dialog=new LoadingDialog(context, true, null);
		read=context.getString(R.string.bookRead);
		like=context.getString(R.string.bookLike);
	}
	@Override
	public int getCount() {
		// Two books per row, rounding up: 5 books give 3 rows, the last holding one card, and an
		// empty list gives 0 rows.
		if(dataList.size()%2==0){
			return dataList.size()/2;
		}else{
			return dataList.size()/2+1;
		}
	}
	
	/**
	 * Appends to the held list, which may be the caller's own list passed to the constructor or to
	 * replace.
	 */
	public void add(List<Book> dataList){
		this.dataList.addAll(dataList);
		notifyDataSetChanged();
	}
	
	/**
	 * deleteList is not cleared here, so any marked indexes then point at positions in the new
	 * list.
	 */
	public void replace(List<Book> dataList){
		this.dataList=dataList;
		notifyDataSetChanged();
	}
	
	public void clear(){
		this.dataList.clear();
		notifyDataSetChanged();
	}

	public List<Book> getDataList(){
		return dataList;
	}
	@Override
	public Book getItem(int position) {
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
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// A throwaway ListView is passed as parent with attachToRoot false, so the inflater
			// builds the root's layout params for a list parent without attaching the view
			// anywhere.
			convertView = inflater.inflate(R.layout.activity_main_book_fragment_adapter, new ListView(context), false);
			viewHolder.layout1=(RelativeLayout)convertView.findViewById(R.id.layout1);
			viewHolder.diamondLayout1=(LinearLayout)convertView.findViewById(R.id.diamondLayout1);
			viewHolder.diamondText1=(TextView)convertView.findViewById(R.id.diamondText1);
			viewHolder.coverImg1=(SelectableRoundedImageView)convertView.findViewById(R.id.coverImg1);
			viewHolder.submitImg1=(ImageView)convertView.findViewById(R.id.submitImg1);
			viewHolder.deleteImg1=(ImageView)convertView.findViewById(R.id.deleteImg1);//删除
			viewHolder.priceText1=(TextView)convertView.findViewById(R.id.priceText1);//价格
			viewHolder.readText1=(TextView)convertView.findViewById(R.id.readText1);//阅读人数
			viewHolder.nickText1=(TextView)convertView.findViewById(R.id.nickText1);//作者昵称
			viewHolder.likeText1=(TextView)convertView.findViewById(R.id.likeText1);//赞人数
			viewHolder.nameText1=(TextView)convertView.findViewById(R.id.nameText1);//作品标题
			viewHolder.portraitImg1=(ImageView)convertView.findViewById(R.id.portraitImg1);//作者头像
			viewHolder.halfView1=convertView.findViewById(R.id.halfView1);//删除title
			viewHolder.testImg1=(ImageView)convertView.findViewById(R.id.testImg1);//判断是否试读
			// Both slots get the shared size params from the constructor, so recycled rows never
			// need resizing.
			viewHolder.deleteImg1.setLayoutParams(deleteParams);
			viewHolder.portraitImg1.setLayoutParams(portraitParams);//相对头像左上角的位置
			viewHolder.coverImg1.setLayoutParams(params);//封面高
			
			viewHolder.layout2=(RelativeLayout)convertView.findViewById(R.id.layout2);
			viewHolder.diamondLayout2=(LinearLayout)convertView.findViewById(R.id.diamondLayout2);
			viewHolder.diamondText2=(TextView)convertView.findViewById(R.id.diamondText2);
			viewHolder.coverImg2=(SelectableRoundedImageView)convertView.findViewById(R.id.coverImg2);
			viewHolder.submitImg2=(ImageView)convertView.findViewById(R.id.submitImg2);
			viewHolder.deleteImg2=(ImageView)convertView.findViewById(R.id.deleteImg2);//删除
			viewHolder.priceText2=(TextView)convertView.findViewById(R.id.priceText2);//价格
			viewHolder.readText2=(TextView)convertView.findViewById(R.id.readText2);//阅读人数
			viewHolder.nickText2=(TextView)convertView.findViewById(R.id.nickText2);//作者昵称
			viewHolder.likeText2=(TextView)convertView.findViewById(R.id.likeText2);//赞人数
			viewHolder.nameText2=(TextView)convertView.findViewById(R.id.nameText2);//作品标题
			viewHolder.portraitImg2=(ImageView)convertView.findViewById(R.id.portraitImg2);//作者头像
			viewHolder.halfView2=convertView.findViewById(R.id.halfView2);//删除title
			viewHolder.testImg2=(ImageView)convertView.findViewById(R.id.testImg2);//判断是否试读
			viewHolder.deleteImg2.setLayoutParams(deleteParams);
			viewHolder.portraitImg2.setLayoutParams(portraitParams);//相对头像左上角的位置
			viewHolder.coverImg2.setLayoutParams(params);//封面高
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		//第一本
		if(position*2<dataList.size()){
			// Reset first, because a recycled view may still carry the delete overlay from an
			// earlier bind.
			viewHolder.halfView1.setVisibility(View.GONE);
			viewHolder.layout1.setVisibility(View.VISIBLE);
			// The listener is replaced on every bind, so it opens the book for the current
			// position rather than the one the recycled view showed before.
			viewHolder.layout1.setOnClickListener(new OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	//书本打开
					new BookOpenUtil(context,false).open(dataList.get(position*2));
			    }
			});
			viewHolder.priceText1.setText(new StringBuilder(String.valueOf(dataList.get(position*2).getPrice())).toString());
			viewHolder.nickText1.setText(dataList.get(position*2).getNickname());
			viewHolder.readText1.setText(new StringBuilder(String.valueOf(read)).append(dataList.get(position*2).getReadNum()).toString());
			viewHolder.likeText1.setText(new StringBuilder(String.valueOf(like)).append(dataList.get(position*2).getLike()).toString());
			viewHolder.nameText1.setText(dataList.get(position*2).getName());
			//判断是否提交
			if(dataList.get(position*2).getIsSubmit()!=1){
				viewHolder.submitImg1.setVisibility(View.VISIBLE);
			}else{
				viewHolder.submitImg1.setVisibility(View.GONE);
			}
			String coverUrl1;//封面
			// coverPath wins over cover when both exist, and those cards always get fill scaling
			// with rounded top corners.
			if(dataList.get(position*2).getCoverPath()!=null){//大图
				viewHolder.coverImg1.setScaleType(ScaleType.FIT_XY);
				viewHolder.coverImg1.setCornerRadiiDP(5, 5, 0, 0);
				// The regex inserts a size suffix before the last extension, so "img/a.jpg"
				// becomes "img/a_270x270.jpg". A path with no dot after its last slash is left
				// unchanged.
				coverUrl1=dataList.get(position*2).getCoverPath().replaceAll("\\.([^./]*)$", "_270x270.$1");
			}else{//微图
				// Without coverPath, type 1 covers are stretched with rounded tops; every other
				// type is fitted and centred with square corners.
				if(dataList.get(position*2).getType()==1){
					viewHolder.coverImg1.setScaleType(ScaleType.FIT_XY);
					viewHolder.coverImg1.setCornerRadiiDP(5, 5, 0, 0);
				}else{
					viewHolder.coverImg1.setScaleType(ScaleType.FIT_CENTER);
					viewHolder.coverImg1.setCornerRadiiDP(0, 0, 0, 0);
				}
				coverUrl1=dataList.get(position*2).getCover();
				if(coverUrl1!=null)
					coverUrl1=coverUrl1.replaceAll("\\.([^./]*)$", "_270x270.$1");
			}
			// Both URLs are appIpUpload followed by the relative path; StringBuilder appends a
			// null path as the text "null".
			imageLoader.displayImage(new StringBuilder(String.valueOf(context.getString(R.string.appIpUpload))).append(dataList.get(position*2).getPortraitUser()).toString(), viewHolder.portraitImg1, avatarOptions);//头像
			imageLoader.displayImage(new StringBuilder(String.valueOf(context.getString(R.string.appIpUpload))).append(coverUrl1).toString(), viewHolder.coverImg1, imageOptions);//封面
			if(isDelete){//有删除标志
				viewHolder.halfView1.setVisibility(View.VISIBLE);
				viewHolder.deleteImg1.setVisibility(View.VISIBLE);
				//判断是否删除
				if(deleteList.contains(position*2)){//包含
					viewHolder.halfView1.setBackgroundResource(R.drawable.main_adapter_collect_delete);
					viewHolder.deleteImg1.setImageResource(R.drawable.book_collect);
				}else{//不包含
					viewHolder.halfView1.setBackgroundResource(R.drawable.main_adapter_collect_delete_transparent);
					viewHolder.deleteImg1.setImageResource(R.drawable.book_collect_hit);
				}
				viewHolder.deleteImg1.setOnClickListener(new OnClickListener() {
				    @Override
				    public void onClick(View v) {
				    	if(deleteList.contains(position*2)){//包含
				    		// The Integer cast selects List.remove(Object), which removes the
				    		// value. A plain int would call remove(int) and drop whatever sits at
				    		// that position.
				    		deleteList.remove((Integer)(position*2));
				    	}else{//不包含
				    		deleteList.add(position*2);
				    	}
				    	// Rebinds all rows so the overlay and icon reflect the toggled mark.
				    	notifyDataSetChanged();
				    }
				});
			}else{//无删除
				viewHolder.deleteImg1.setVisibility(View.GONE);
			}
			//显示钻石
			if(dataList.get(position*2).getPrice()>0){
				viewHolder.diamondLayout1.setVisibility(View.VISIBLE);
				viewHolder.diamondText1.setText("x"+dataList.get(position*2).getPrice());
			}else{//不显示
				viewHolder.diamondLayout1.setVisibility(View.GONE);
			}
			//判断是否是试读
			if(dataList.get(position*2).getIsTest()==1){
				viewHolder.testImg1.setVisibility(View.VISIBLE);
			}else{
				viewHolder.testImg1.setVisibility(View.GONE);
			}
		}else{//隐藏
			// INVISIBLE rather than GONE keeps the slot's space in the row layout.
			viewHolder.layout1.setVisibility(View.INVISIBLE);
		}
		//第二本
		if(position*2+1<dataList.size()){
			viewHolder.halfView2.setVisibility(View.GONE);
			viewHolder.layout2.setVisibility(View.VISIBLE);
			viewHolder.layout2.setOnClickListener(new OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	//书本打开
					new BookOpenUtil(context,false).open(dataList.get(position*2+1));
			    }
			});
			viewHolder.priceText2.setText(new StringBuilder(String.valueOf(dataList.get(position*2+1).getPrice())).toString());
			viewHolder.nickText2.setText(dataList.get(position*2+1).getNickname());
			viewHolder.readText2.setText(new StringBuilder(String.valueOf(read)).append(dataList.get(position*2+1).getReadNum()).toString());
			viewHolder.likeText2.setText(new StringBuilder(String.valueOf(like)).append(dataList.get(position*2+1).getLike()).toString());
			viewHolder.nameText2.setText(dataList.get(position*2+1).getName());
			//判断是否提交
			if(dataList.get(position*2+1).getIsSubmit()!=1){
				viewHolder.submitImg2.setVisibility(View.VISIBLE);
			}else{
				viewHolder.submitImg2.setVisibility(View.GONE);
			}
			String coverUrl2;//封面
			if(dataList.get(position*2+1).getCoverPath()!=null){//大图
				viewHolder.coverImg2.setScaleType(ScaleType.FIT_XY);
				viewHolder.coverImg2.setCornerRadiiDP(5, 5, 0, 0);
				coverUrl2=dataList.get(position*2+1).getCoverPath().replaceAll("\\.([^./]*)$", "_270x270.$1");
			}else{//微图
				if(dataList.get(position*2+1).getType()==1){
					viewHolder.coverImg2.setScaleType(ScaleType.FIT_XY);
					viewHolder.coverImg2.setCornerRadiiDP(5, 5, 0, 0);
				}else{
					viewHolder.coverImg2.setScaleType(ScaleType.FIT_CENTER);
					viewHolder.coverImg2.setCornerRadiiDP(0, 0, 0, 0);
				}
				coverUrl2=dataList.get(position*2+1).getCover();
				if(coverUrl2!=null)
					coverUrl2=coverUrl2.replaceAll("\\.([^./]*)$", "_270x270.$1");
			}
			imageLoader.displayImage(new StringBuilder(String.valueOf(context.getString(R.string.appIpUpload))).append(dataList.get(position*2+1).getPortraitUser()).toString(), viewHolder.portraitImg2, avatarOptions);//头像
			imageLoader.displayImage(new StringBuilder(String.valueOf(context.getString(R.string.appIpUpload))).append(coverUrl2).toString(), viewHolder.coverImg2, imageOptions);//封面
			if(isDelete){//有删除标志
				viewHolder.halfView2.setVisibility(View.VISIBLE);
				viewHolder.deleteImg2.setVisibility(View.VISIBLE);
				//判断是否删除
				if(deleteList.contains(position*2+1)){//包含
					viewHolder.halfView2.setBackgroundResource(R.drawable.main_adapter_collect_delete);
					viewHolder.deleteImg2.setImageResource(R.drawable.book_collect);
				}else{//不包含
					viewHolder.halfView2.setBackgroundResource(R.drawable.main_adapter_collect_delete_transparent);
					viewHolder.deleteImg2.setImageResource(R.drawable.book_collect_hit);
				}
				viewHolder.deleteImg2.setOnClickListener(new OnClickListener() {
				    @Override
				    public void onClick(View v) {
				    	if(deleteList.contains(position*2+1)){//包含
				    		deleteList.remove((Integer)(position*2+1));
				    	}else{//不包含
				    		deleteList.add(position*2+1);
				    	}
				    	notifyDataSetChanged();
				    }
				});
			}else{//无删除
				viewHolder.deleteImg2.setVisibility(View.GONE);
			}
			//显示钻石
			if(dataList.get(position*2+1).getPrice()>0){
				viewHolder.diamondLayout2.setVisibility(View.VISIBLE);
				viewHolder.diamondText2.setText("x"+dataList.get(position*2+1).getPrice());
			}else{//不显示
				viewHolder.diamondLayout2.setVisibility(View.GONE);
			}
			//判断是否是试读
			if(dataList.get(position*2+1).getIsTest()==1){
				viewHolder.testImg2.setVisibility(View.VISIBLE);
			}else{
				viewHolder.testImg2.setVisibility(View.GONE);
			}
		}else{//隐藏
			viewHolder.layout2.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
	
	/**
	 * Caches every view of both card slots in a row, so a recycled row is rebound without repeated
	 * findViewById calls.
	 */
	public final class ViewHolder {
		//第一本
		public RelativeLayout layout1;
		public SelectableRoundedImageView coverImg1;//封面
		public ImageView submitImg1;//审核
		public ImageView portraitImg1;//作者头像
		public View halfView1;//加黑标题
		public ImageView deleteImg1;//删除
		public LinearLayout diamondLayout1;
		public TextView diamondText1;
		public TextView priceText1;//价格
		public TextView readText1;//阅读人数
		public TextView nickText1;//作者昵称
		public TextView likeText1;//赞
		public TextView nameText1;//标题贴在黑色遮罩上
		public ImageView testImg1;
		//第二本
		public RelativeLayout layout2;
		public SelectableRoundedImageView coverImg2;//封面
		public ImageView submitImg2;//审核
		public ImageView portraitImg2;//作者头像
		public View halfView2;//加黑标题
		public ImageView deleteImg2;//删除
		public LinearLayout diamondLayout2;
		public TextView diamondText2;
		public TextView priceText2;//价格
		public TextView readText2;//阅读人数
		public TextView nickText2;//作者昵称
		public TextView likeText2;//赞
		public TextView nameText2;//标题贴在黑色遮罩上
		public ImageView testImg2;
	}
	
	/**
	 * Receives results from the removal thread. msg.obj is always the list of books the server
	 * confirmed, possibly empty, and msg.what is 0 when the loop finished or 9999 after an
	 * exception.
	 */
	private class CollectHandler extends Handler{
		public CollectHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			//已取消收藏的书在主线程移出列表
			List<Book> removed=(List<Book>)msg.obj;
			// removeAll matches by equals and runs here, so dataList is only changed on the
			// adapter's thread and never while requests are still reading it.
			dataList.removeAll(removed);
			//成功
			if(msg.what==0){
				Toast.makeText(context, R.string.bookCollectNo, Toast.LENGTH_SHORT).show();
				notifyDataSetChanged();
				deleteList=new ArrayList<Integer>();//置空
			}else{//失败
				Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_SHORT).show();
				// When nothing was removed, the marks are kept and the list is not refreshed.
				if(removed.size()>0){//已移出部分，待删除下标已失效
					notifyDataSetChanged();
					deleteList=new ArrayList<Integer>();
				}
			}
			// Closes the loading dialog opened when OK was tapped; both outcomes reach this line.
			dialog.dismiss();
		}
	}
	
	//收藏是否删除
	public void setDelete(boolean isDelete) {
		// Entering delete mode only rebinds so the overlays appear. Leaving it with marks pending
		// asks for confirmation before anything is removed.
		this.isDelete = isDelete;
		if(isDelete){//显示
			notifyDataSetChanged();
		}else{//隐藏
			if(deleteList.size()==0){//无删除项
				notifyDataSetChanged();
			}else{//有删除项
				// Not cancelable, so the user must choose OK or Cancel. The custom layout is put
				// into the dialog's window only after show().
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setCancelable(false);
				alertDialog.show();
				//布局title
				final Window window = alertDialog.getWindow();
				window.setContentView(R.layout.alert_dialog);
				final TextView titleText = (TextView) window.findViewById(R.id.titleText);
				titleText.setText(R.string.MainCollectDelete);
				//确定
				final Button okBtn = (Button) window.findViewById(R.id.okBtn);
				okBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Requests run on a new thread, and their results reach the list only
						// through collectHandler.
						new Thread(new Runnable() {
							@Override
							public void run() {
								List<Book> removed=new ArrayList<Book>();
								try{
									//从大到小删除，避免下标错位
									List<Integer> indexes=new ArrayList<Integer>(deleteList);
									Collections.sort(indexes, Collections.reverseOrder());
									for(Integer i:indexes){
										//网络
										Map<String,Object> requestMap=new HashMap<String,Object>();
										// Each book is sent by its id. The indexes still address
										// dataList here, because nothing is removed until the
										// handler runs.
										requestMap.put("moliID", dataList.get(i).getId());
										MainService mainService=new MainService();
										String data=mainService.post(context,"/data/moli/addOrCancleUserMoliCollect", requestMap);
										JSONObject json=new JSONObject(data);
										// Only a reply with state 1 counts the book as removed;
										// other states are skipped without any message.
										if(json.getInt("state")==1){
											removed.add(dataList.get(i));
										}
									}
									collectHandler.obtainMessage(0, removed).sendToTarget();
								}catch(Exception e){
									e.printStackTrace();
									// Books confirmed before the exception are still passed on, so
									// the handler can drop them.
									collectHandler.obtainMessage(9999, removed).sendToTarget();
								}
							}
						}).start();
						// The confirmation closes and the loading dialog opens right after the
						// thread starts, without waiting for any reply.
						alertDialog.dismiss();
						dialog.show();
					}
				});
				//取消
				final Button noBtn = (Button) window.findViewById(R.id.noBtn);
				noBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
						// Cancel discards every mark, and the books stay in the list.
						deleteList=new ArrayList<Integer>();
						notifyDataSetChanged();
					}
				});
			}
		}
	}
	
}
