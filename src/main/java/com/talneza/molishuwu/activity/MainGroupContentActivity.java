/*
 * Shows one study group: a pager of member avatars above a pull-to-refresh list of the selected
 * member's recordings, with the group name in a custom title bar. The group arrives as JSON in the
 * "group" intent extra. onCreate builds the views and starts the member request, and each resume
 * fetches the group again for the title. Each request runs on a new thread, posts to the server
 * and parses the response's "msg" field into a shared field. It then signals MyHandler with code 1
 * (members), 2 (recordings), 3 (group) or 9999 (failure). A member result picks the member to show
 * and chains into the recording request, which pages by offset and length and can be narrowed by a
 * moliID from the search screen.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.talneza.molishuwu.R;
import com.talneza.molishuwu.adapter.MainGroupContentRecordAdapter;
import com.talneza.molishuwu.adapter.ViewPagerAdapter;
import com.talneza.molishuwu.model.Group;
import com.talneza.molishuwu.model.GroupUser;
import com.talneza.molishuwu.model.MainGroupBook;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.weidgets.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the XListView listener: pulling down reloads members and then recordings from the first
 * page, and pulling up appends the next page of recordings.
 */
public class MainGroupContentActivity extends BaseActivityFragment implements XListView.IXListViewListener {
	/**
	 * Replaced on a worker thread by getGroupData and read on the main thread when message 3
	 * arrives; onDestroy sets it to null.
	 */
	private Group group=new Group();
	/**
	 * Filled by getMemberData's thread and read by MyHandler on code 1 to choose the shown member
	 * and build the avatar pages.
	 */
	private List<GroupUser> memberList=new ArrayList<GroupUser>();
	private List<MainGroupBook> recordList=new ArrayList<MainGroupBook>();
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Created on the looper of the thread running onCreate, so worker results are applied there;
	 * onDestroy nulls it so late results are dropped.
	 */
	private MyHandler handler;
	/**
	 * Busy flags that keep a second group, member or recording request from starting while one is
	 * in flight.
	 */
	private boolean isGettingGroup,isGettingMember,isGetting;
	/**
	 * Member whose recordings are listed; it stays null until a member list with at least one
	 * entry arrives.
	 */
	private GroupUser groupUser;
	/**
	 * Optional filter from the search screen, sent with the recording request only when not null.
	 */
	private String moliID;
	/**
	 * Recording paging: offset resets to 0 on refresh, search or member tap and grows by length
	 * after each recording result, so the second load asks for offset 10.
	 */
	private int offset,length=10;
	private SimpleDateFormat format=new SimpleDateFormat("MM-dd HH:mm",Locale.getDefault());
	/**
	 * Decides whether the next recording result replaces the list (true) or is appended to it
	 * (false).
	 */
	private boolean isRefresh;
	private TextView titleText;
	private ViewPager viewPager;
	private MainGroupContentRecordAdapter adapter;
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;
	/**
	 * Check mark of the selected member cell, hidden when another cell is tapped.
	 */
	private ImageView lastSelectImg;
	/**
	 * isSelect records that the selected member's cell was found while building pages; selectIndex
	 * is the page holding it.
	 */
	private boolean isSelect;
	private int selectIndex;
	private TextView memberText,pageText,searchText,applyText;
	private XListView listView;
	/**
	 * Filled by GetDisplayWindow; each avatar cell is a fifth of its first entry wide.
	 */
	private int displayArr[]=new int[2];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_group_content);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);
		context=this;
		handler=new MyHandler(Looper.myLooper());
		inflater=LayoutInflater.from(context);
		DisplayUtil displayUtil=new DisplayUtil();
		imageOptions=new ImageOptions().createEllipseAvatarOptions(5);
		imageLoader=ImageLoader.getInstance();
        // Sets up the shared image loader with defaults only if nothing initialized it earlier.
        if(!imageLoader.isInited()){
        	imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }
		
		group=new JsonToModel().analyze(getIntent().getStringExtra("group"),Group.class);
		
		this.findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titleText=(TextView)this.findViewById(R.id.titleText);
		titleText.setText(group.getGroupName());
		
		ImageView otherImg=(ImageView)this.findViewById(R.id.otherImg);
		otherImg.setImageResource(R.drawable.group_content_info);
		otherImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context,GroupContentInfoActivity.class);
				intent.putExtra("group",JSON.toJSONString(group));
				startActivityForResult(intent,2);
			}
		});
		
		// Inflating against a throwaway ListView without attaching gives the header layout params
		// made by a ListView.
		View headView=inflater.inflate(R.layout.activity_group_content_head,new ListView(context),false);
		viewPager=(ViewPager)headView.findViewById(R.id.viewPager);
		memberText=(TextView)headView.findViewById(R.id.memberText);
		pageText=(TextView)headView.findViewById(R.id.pageText);
		searchText=(TextView)headView.findViewById(R.id.searchText);
		applyText=(TextView)headView.findViewById(R.id.applyText);
		pageText.setText("1/1");
		
		searchText.setVisibility(View.VISIBLE);
		searchText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context,MainGroupContentSearchActivity.class);
				// Request code 1 is matched in onActivityResult to apply the chosen moliID.
				startActivityForResult(intent,1);
			}
		});
		
		memberText.setText(getString(R.string.MainSettingGroupContentNum,0));
		applyText.setText(getString(R.string.MainGroupContentRecord,""));
		displayArr=displayUtil.GetDisplayWindow(MainGroupContentActivity.this);
		LinearLayout.LayoutParams par=(LinearLayout.LayoutParams) viewPager.getLayoutParams();
		// Tall enough for two avatar rows, each dp2px(75) plus sp2px(12) pixels.
		par.height=(displayUtil.dp2px(context,75)+displayUtil.sp2px(context,12))*2;
		viewPager.setLayoutParams(par);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				// Shows the 1-based page over the page count, e.g. "2/3" on the second of three
				// pages.
				pageText.setText(new StringBuilder(String.valueOf(viewPager.getCurrentItem()+1)).append("/").append(viewPager.getAdapter().getCount()));
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
		listView=(XListView)this.findViewById(R.id.listView);
		listView.addHeaderView(headView,null,false);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		// Starts empty; MyHandler replaces or extends its rows as recording results arrive.
		adapter=new MainGroupContentRecordAdapter(context,new ArrayList<MainGroupBook>());
		listView.setAdapter(adapter);
		
		// Members load first because recordings need a selected member.
		getMemberData();
	}
	
	public void getGroupData(){
		if(!isGettingGroup){
			isGettingGroup=true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						Map<String,Object> map=new HashMap<String,Object>();
						map.put("groupID",group.getId());
						
						String result=new MainService().post(context,"/data/LearnGroup/getGroupByGroupID",map);
						// Overwrites the shared group on this worker thread; code 3 then shows its
						// name.
						group=new JsonToModel().analyze(new JSONObject(result).getString("msg"),Group.class);
						
						// handler is null after onDestroy, so the result is discarded.
						if(handler!=null){
							handler.sendEmptyMessage(3);
						}
					}catch(Exception e){
						e.printStackTrace();
						if(handler!=null){
							handler.sendEmptyMessage(9999);
						}
					}
				}
			}).start();
		}
	}
	
	public void getMemberData(){
		if(!isGettingMember){
			isGettingMember=true;
			// Cleared up front, so a failed request leaves an empty list rather than the old one.
			memberList=new ArrayList<GroupUser>();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						Map<String,Object> map=new HashMap<String,Object>();
						map.put("groupID",group.getId());
						
						String result=new MainService().post(context,"/data/LearnGroup/getLearnGroupUserList",map);
						memberList=new JsonToModelList().analyze(new JSONObject(result).getString("msg"),GroupUser.class);
						
						if(handler!=null){
							handler.sendEmptyMessage(1);
						}
					}catch(Exception e){
						e.printStackTrace();
						if(handler!=null){
							handler.sendEmptyMessage(9999);
						}
					}
				}
			}).start();
		}
	}
	
	public void getRecordData(){
		// no member picked (the member list came back empty): no recordings to get
		if(groupUser==null){
			listView.stopLoadMore();
			return;
		}
		if(!isGetting){
			isGetting=true;
			// Cleared before the request; on failure no code 2 arrives, so the adapter keeps its
			// old rows.
			recordList=new ArrayList<MainGroupBook>();
			// Labels the list with the member's nickname, or the id when the nickname is null.
			applyText.setText(getString(R.string.MainGroupContentRecord,(groupUser.getNickname()==null)?groupUser.getId():groupUser.getNickname()));
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						Map<String,Object> map=new HashMap<String,Object>();
						map.put("userID",groupUser.getId());
						map.put("offset",offset);
						map.put("length",length);
						
						if(moliID!=null){
							map.put("moliID",moliID);
						}
						
						String result=new MainService().post(context,"/data/LearnGroup/getAddedLearnGroupInfo",map);
						recordList=new JsonToModelList().analyze(new JSONObject(result).getString("msg"),MainGroupBook.class);
						
						if(handler!=null){
							handler.sendEmptyMessage(2);
						}
					}catch(Exception e){
						e.printStackTrace();
						if(handler!=null){
							handler.sendEmptyMessage(9999);
						}
					}
				}
			}).start();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		
		// Search screen returned: restart recordings at offset 0 with the chosen moliID, or with
		// no filter when no data came back.
		if(requestCode==1 && resultCode==1){
			offset=0;
			isRefresh=true;
			
			if(data==null){
				moliID=null;
			}else{
				moliID=data.getStringExtra("moliID");
			}
			
			getRecordData();
		}else if(requestCode==2 && resultCode==1){
			finish();
		}
	}

	@Override
	public void onRefresh() {
		offset=0;
		isRefresh=true;
		getMemberData();
	}
	@Override
	public void onLoadMore() {
		isRefresh=false;
		getRecordData();
	}
	
	/**
	 * Runs after every handler message, including failure code 9999, so the list's spinners always
	 * stop; it clears all three busy flags whichever request finished.
	 */
	public void onFinish(){
		isGettingGroup=false;
		isGettingMember=false;
		isGetting=false;
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(format.format(new Date()));
		
		listView.refreshFinish(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, the first included, so the title follows the server's group name.
		getGroupData();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses recording playback while the screen is hidden.
		adapter.pausePlay();
	}
	
	@Override
	protected void onDestroy() {
		context=null;
		inflater=null;
		// With handler null, worker threads drop their results.
		handler=null;
		group=null;
		memberList=null;
		recordList=null;
		format=null;
		
		adapter.stopPlay();
		adapter=null;
		titleText=null;
		viewPager=null;
		lastSelectImg=null;
		memberText=null;
		pageText=null;
		searchText=null;
		applyText=null;
		listView=null;
		
		setContentView(R.layout.view_null);
		super.onDestroy();
	}
	
	/**
	 * Applies worker results by message code: 1 members, 2 recordings, 3 group; any other code
	 * only reaches onFinish.
	 */
	private class MyHandler extends Handler{
		public MyHandler(Looper main){
			super(main);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// adapter is null after onDestroy, so messages queued before then are ignored.
			if(adapter!=null){
				GroupUser groupUserTemp;
				TextView textView,adminText;
				ImageView imageView;
				
				if(msg.what==1){
					isSelect=false;
					selectIndex=0;
					
					// With a member already selected, its entry in the new list replaces it, and
					// the old object stays if the id is gone; with none selected, the signed-in
					// user is chosen, else the first member.
					if(memberList.size()>0){
						for(int j=0;j<memberList.size();j++){
							if(groupUser==null){
								if(memberList.get(j).getId().equals(ApplicationAttrs.getInstance().getUserInfo().getId())){
									groupUser=memberList.get(j);
									break;
								}
							}else{
								if(memberList.get(j).getId().equals(groupUser.getId())){
									groupUser=memberList.get(j);
									break;
								}
							}
						}
						if(groupUser==null){
							groupUser=memberList.get(0);
						}
					}
					// Called before pages are built; with an empty list groupUser can be null and
					// getRecordData only stops load-more.
					getRecordData();
					
					double i=0;
					LinearLayout linearLayout,topRow,bottomRow;
					RelativeLayout itemLayout;
					List<View> viewList=new ArrayList<View>();
					
					// Each page holds up to 10 members, in two rows of 5
					for(;i<memberList.size()/10.0;i++){
						final int finalI=(int) i;
						linearLayout=new LinearLayout(context);
						topRow=new LinearLayout(context);
						bottomRow=new LinearLayout(context);
						linearLayout.setOrientation(LinearLayout.VERTICAL);
						linearLayout.addView(topRow);
						linearLayout.addView(bottomRow);
						
						for(int j=0;j<10;j++){
							// Position in memberList; the loop stops at the list's end on a last,
							// partly filled page.
							final int index=(int) (i*10+j);
							if(index>memberList.size()-1){
								break;
							}
							
							// Inflated against a LinearLayout so its params are
							// LinearLayout.LayoutParams, as the cast below expects.
							itemLayout=(RelativeLayout)inflater.inflate(R.layout.activity_group_content_head_item,new LinearLayout(context),false);
							final ImageView selectImg=(ImageView)itemLayout.findViewById(R.id.selectImg);
							// a refresh replaces memberList; a tap uses the member this cell was built for
							final GroupUser member=memberList.get(index);
							// A tap moves the check mark, pauses playback and reloads that
							// member's recordings from offset 0.
							itemLayout.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if(lastSelectImg!=null){
										lastSelectImg.setVisibility(View.GONE);
									}
									lastSelectImg=selectImg;
									lastSelectImg.setVisibility(View.VISIBLE);
									
									adapter.pausePlay();
									offset=0;
									isRefresh=true;
									groupUser=member;
									getRecordData();
								}
							});
							
							// Cells 0 to 4 of a page go in the top row, 5 to 9 in the bottom row.
							if(j<5){
								topRow.addView(itemLayout);
							}else{
								bottomRow.addView(itemLayout);
							}
							LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)itemLayout.getLayoutParams();
							params.width=displayArr[0]/5;
							itemLayout.setLayoutParams(params);
							
							imageView=(ImageView)itemLayout.findViewById(R.id.imageView);
							textView=(TextView)itemLayout.findViewById(R.id.textView);
							adminText=(TextView)itemLayout.findViewById(R.id.adminText);
							groupUserTemp=memberList.get(index);
							
							// Marks the member whose id equals their adminID.
							if(groupUserTemp.getAdminID().equals(groupUserTemp.getId())){
								adminText.setVisibility(View.VISIBLE);
							}
							// Only the first cell matching the selected member gets the check
							// mark, and its page becomes the one shown.
							if(!isSelect && groupUser.getId().equals(groupUserTemp.getId())){
								isSelect=true;
								selectIndex=finalI;
								lastSelectImg=selectImg;
								selectImg.setVisibility(View.VISIBLE);
							}
							
							textView.setText((groupUserTemp.getNickname()==null)?groupUserTemp.getId():groupUserTemp.getNickname());
							// Avatar URL is the appIpUpload string followed by the member's
							// portrait path.
							imageLoader.displayImage(new StringBuilder(context.getString(R.string.appIpUpload)).append(groupUserTemp.getPortraitUser()).toString(),imageView,imageOptions);
						}
						viewList.add(linearLayout);
					}
					memberText.setText(getString(R.string.MainSettingGroupContentNum,memberList.size()));
					
					ViewPagerAdapter pagerAdapter=new ViewPagerAdapter(viewList);
					viewPager.setAdapter(pagerAdapter);
					// Opens on the page holding the selected member, or page 0 if none matched.
					viewPager.setCurrentItem(selectIndex);
					pageText.setText(new StringBuilder(String.valueOf(viewPager.getCurrentItem()+1)).append("/").append(viewList.size()));
				}else if(msg.what==2){
					// Advances by the full page size whatever the result count, so the next
					// load-more starts after this page.
					offset=offset+length;
					if(isRefresh){
						adapter.replace(recordList);
					}else{
						adapter.add(recordList);
					}
				}else if(msg.what==3){
					titleText.setText(group.getGroupName());
				}
				onFinish();
			}
		}
	}
}
