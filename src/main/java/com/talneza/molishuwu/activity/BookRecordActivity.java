/*
 * Lets a logged-in user record their voice sentence by sentence, one picture-book page at a time,
 * play recordings back, view other users' recordings, and pack or share the finished book.
 * onCreate reads the book's sentence file from external storage. notifyData then fetches the
 * current page's records on a worker thread, and MyHandler turns each reply into adapter contents
 * on the main thread. Tapping the mic starts RecordTimeHandler, which ticks every 50 ms until the
 * sentence duration or 15 seconds passes. StopRecordAll then hands the recorder to StopRecord,
 * which converts, uploads and refreshes on a worker thread. currentItem, contentID and userID are
 * shared state that decide which page and whose records each request asks for.
 */
package com.talneza.molishuwu.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.adapter.BookRecordAdapter;
import com.talneza.molishuwu.adapter.BookRecordUserAdapter;
import com.talneza.molishuwu.adapter.BookThumbAdapter;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookContent;
import com.talneza.molishuwu.model.BookContentHotspot;
import com.talneza.molishuwu.model.BookContentMore;
import com.talneza.molishuwu.model.BookRecord;
import com.talneza.molishuwu.model.UserInfo;
import com.talneza.molishuwu.server.MainFileService;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.AudioRecorder2Mp3Util;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.util.TxtUtil;
import com.talneza.molishuwu.weidgets.HorizontalListView;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.molishuwu.weidgets.RoundProgressBar;
import com.talneza.molishuwu.weidgets.SharePop;
import com.talneza.molishuwu.weidgets.XListView;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 书的录制页面
 */
public class BookRecordActivity extends BaseActivity implements View.OnClickListener,
		XListView.IXListViewListener {

	private Context context;
	private TextView titleText;
	private ImageView otherImg;
	private HorizontalListView thumbList;
	private ListView listView;
	private View footView;
	
	/**
	 * Main-thread handler for server replies: what 0 carries other users, 1 carries this page's
	 * records, 9999 a failure. Every message also scrolls the thumbnail strip to currentItem.
	 */
	private MyHandler handler;
	/**
	 * Shows the pack result: state 0 shows success, and any other value shows failure, including
	 * 9999, which is sent on an exception.
	 */
	private UploadHandler uploadHandler;
	private LoadingDialog dialog;
	
	private LayoutInflater inflater;
	
	/*----------------------------录制相关----------------------------*/
	
	private AudioRecorder2Mp3Util recorderUtil;
	private Vibrator vibrator;
	private String recordPath;
	private String fileName;// 正在录制的文件名
	/**
	 * Path of the mp3 file. It is set only when StartRecord creates a new recorder, and StopRecord
	 * uploads this file.
	 */
	private String filePath;
	private RecordTimeHandler recordTimeHandler;
	
	private List<BookContent> dataList = new ArrayList<BookContent>();

	/**
	 * Summed over every entry's listMore in onCreate. It stays 0 when no entry has sentences,
	 * which blocks uploading and leaves the ring maximum unset.
	 */
	private int max; //句子的总数
	/**
	 * Makes StopRecordAll hand a recording to StopRecord at most once. The timer handler also
	 * ignores ticks while it is true.
	 */
	private boolean isRecordFinish; // 录音是否结束
	
	/*----------------------------按钮和进度条相关----------------------------*/
	
	private ImageView startImg;
	private RoundProgressBar progressBar;
	private ProgressBar recordProgressBar;
	private TextView recordTimeText;
	
	/*----------------------------用户相关----------------------------*/
	
	private BookRecordAdapter adapter;
	private BookRecordUserAdapter userAdapter;
	private List<BookRecord> recordList = new ArrayList<BookRecord>();
	private List<UserInfo> userList = new ArrayList<UserInfo>();
	private UserInfo userInfo = new UserInfo();
	
	/*----------------------------弹出框相关----------------------------*/
	
	private AlertDialog alertDialog;
	private TextView emptyText;
	private XListView userListView;
	
	/*----------------------------分页相关----------------------------*/
	
	private int offset;
	private int length = 10;
	/**
	 * true replaces the other-users list and puts the current user first; false appends the loaded
	 * page.
	 */
	private boolean isPull = true;
	
	/*----------------------------缩略图相关----------------------------*/
	
	private int thumbWidth;
	private BookThumbAdapter thumbAdapter;
	private RelativeLayout bottomLayout;
	private LinearLayout uploadLayout;
	private LinearLayout shareLayout;
	
	/*----------------------------数据相关----------------------------*/
	
	private ApplicationAttrs attrs;
	private int[] display;
	/**
	 * Whose records getRecordDataMethod requests. It starts as the logged-in user and changes when
	 * another user is picked in the dialog.
	 */
	private String userID;
	/**
	 * Id of the entry at currentItem. notifyData sets it, and record, user and upload requests
	 * send it.
	 */
	private String contentID;
	private Book book = new Book();
	private String dirStr;
	/**
	 * Index into dataList of the shown entry. It comes from the intent and changes on thumbnail
	 * taps.
	 */
	private int currentItem;
	
	/*----------------------------友盟相关----------------------------*/
	private DisplayUtil util = new DisplayUtil();
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a logged-in user there is no id for the record directory or the requests, so the
		// screen closes before inflating anything.
		if (ApplicationAttrs.getInstance().getUserInfo() == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_book_record);
		titleText = (TextView) findViewById(R.id.titleText);
		findViewById(R.id.returnBtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		
		context = BookRecordActivity.this;
		dirStr = getIntent().getStringExtra("dirStr");
		currentItem = getIntent().getIntExtra("currentItem", 0);
		book = new JsonToModel().analyze(getIntent().getStringExtra("book"), Book.class);
		
		//加载句子
		String contentPack = book.getPack();
		// The sentence file sits in a folder named after the pack with its last extension removed.
		// For example, pack "abc.zip" with book id 7 is read as "abc/7.txt".
		contentPack = contentPack.substring(0,contentPack.lastIndexOf("."));
		try {
			// Only the contentJsonList field is used, and each of its items becomes one
			// BookContent entry of dataList.
			JSONObject object = new JSONObject(new TxtUtil().readSdCardFile(context, contentPack + File.separator + book.getId() + ".txt"));
			String contentJsonList = object.getString("contentJsonList");
			dataList = new JsonToModelList().analyze(contentJsonList, BookContent.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 句子文件不在或读不出: 提示没有内容并关掉
		if (dataList.size() == 0) {
			Toast.makeText(context, R.string.bookNone, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		/*----------------------------数据实例化----------------------------*/
		
		attrs = ApplicationAttrs.getInstance();
		display = util.GetDisplayWindow(this);
		inflater = LayoutInflater.from(context);
		// All three handlers are bound to the main looper, so worker threads post results through
		// them and UI updates run on the main thread.
		handler = new MyHandler(Looper.myLooper());
		uploadHandler = new UploadHandler(Looper.myLooper());
		dialog = new LoadingDialog(context, false, null);
		
		/*----------------------------录制相关----------------------------*/
		
		recordTimeHandler = new RecordTimeHandler(Looper.myLooper());
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		recordPath = Environment.getExternalStorageDirectory()
				+ context.getString(R.string.appDirectory) + "/record/"
				+ ApplicationAttrs.getInstance().getUserInfo().getId() + "/" + contentID + "/";
		
		// The directory for raw and mp3 files is created when missing, so the recorder can write
		// into it.
		File file = new File(recordPath);
		if (!file.exists()) {
			file.mkdirs();
		}

		/*----------------------------控件实例化----------------------------*/
		
		otherImg = (ImageView) findViewById(R.id.otherImg);
		thumbList = (HorizontalListView) findViewById(R.id.thumbList);
		listView = (ListView) findViewById(R.id.listView);
		startImg = (ImageView) findViewById(R.id.startImg);
		progressBar = (RoundProgressBar) findViewById(R.id.progressBar);
		bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
		uploadLayout =  (LinearLayout) findViewById(R.id.uploadLayout);
		shareLayout =  (LinearLayout) findViewById(R.id.shareLayout);
		recordTimeText = (TextView) findViewById(R.id.recordTimeText);
		recordProgressBar = (ProgressBar) findViewById(R.id.recordProgressBar);
	
		/*----------------------------缩略图长度----------------------------*/
		
		RelativeLayout.LayoutParams params = new RelativeLayout
				.LayoutParams(display[0], ((int)(display[0]*0.6-util.dp2px(context, 6))));
		params.addRule(RelativeLayout.BELOW, R.id.titleLayout);
		thumbList.setLayoutParams(params);
		// For example, a 1080 px screen where dp2px returns 15 for 5 dp gives a scroll step of
		// 1065.
		thumbWidth = display[0]-util.dp2px(context, 5);
		
		/*----------------------------缩略图长度----------------------------*/
		
		RelativeLayout.LayoutParams p = new RelativeLayout
				.LayoutParams(display[0]-util.dp2px(context, 10), ((int)(display[0]*0.6-util.dp2px(context, 11))));
		thumbAdapter = new BookThumbAdapter(context, dataList, dirStr, p);
		thumbList.setAdapter(thumbAdapter);
		
		thumbList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the page already shown does nothing, and out-of-range positions are
				// ignored as well.
				if (currentItem != position) {
					if(position>=0 && position < dataList.size()){
						recordTimeText.setText("0.0"+getString(R.string.secondChar));
						recordProgressBar.setProgress(0);
						// Passing -1 stops any running recording without uploading it before the
						// page changes.
						StopRecordAll(-1);
						currentItem = position;
						notifyData();
					}
				}
			}
		});
		
		/*----------------------------加载数据----------------------------*/
		
		userAdapter = new BookRecordUserAdapter(context, new ArrayList<UserInfo>());
		emptyText = new TextView(context);
		adapter = new BookRecordAdapter(context, book, new ArrayList<BookContentMore>(), 
				new ArrayList<BookRecord>(), dirStr);
		footView = LayoutInflater.from(context).inflate(R.layout.activity_book_record_adapter_foot, new ListView(context), false);
		listView.addFooterView(footView);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		/*----------------------------其它相关----------------------------*/
		
		otherImg.setImageResource(R.drawable.book_record_delete_close);
		titleText.setOnClickListener(this);
		otherImg.setOnClickListener(this);
		uploadLayout.setOnClickListener(this);
		shareLayout.setOnClickListener(this);
		footView.setOnClickListener(this);
		
		// The mic button is square: background width minus 40 px, with (size - 20) / 4 padding on
		// each side. For example, a 440 px background gives size 400 and padding 95.
		int size = util.GetDisplayView(findViewById(R.id.bgImg))[0] - 40;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.setMargins(0, 20, 0, 0);
		startImg.setLayoutParams(layoutParams);
		startImg.setPadding((size-20)/4, (size-20)/4, (size-20)/4, (size-20)/4);
		startImg.setOnClickListener(listener);
		// The tag holds whether recording is running; the mic listener reads it to choose between
		// start and stop.
		startImg.setTag(false);
		progressBar.setLayoutParams(layoutParams);
		userInfo = attrs.getUserInfo();
		userID = userInfo.getId();
		// The id is copied into the UserID field so this object reads like the entries of the
		// other-users list, where it is inserted first.
		userInfo.setUserID(userID);
		// The title shows the nickname, or the id when no nickname is set.
		titleText.setText(String.format(getString(R.string.bookRecord), 
				userInfo.getNickname() == null ? userInfo.getUserID() : userInfo.getNickname()));
		
		/*----------------------------句子加载完成----------------------------*/

		for (BookContent bookContent : dataList) {
			max +=  bookContent.getListMore().size();
		}
		if (max != 0) {
			progressBar.setMax(max);
		}
		
		notifyData();
		notifyProgressBar();
	}
	
	/*----------------------------显示录制的数据----------------------------*/
	
	private void notifyData() {
		// contentID is set first because getRecordData reads it on its worker thread. Playback is
		// paused so audio from the old page stops.
		contentID = dataList.get(currentItem).getId();
		adapter.pausePlay();
		getRecordData();
		thumbAdapter.setLastPosition(currentItem);
	}
	
	/**----------------------------显示录制的总数----------------------------*/
	
	public void notifyProgressBar() {
		// The count is fetched only when the book has sentences. The reply's msg field is itself a
		// JSON string holding recordCount, which becomes the ring progress, so a full ring means
		// every sentence has a recording.
		if (max != 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("moliID", book.getId());
						String json = new MainService().post(context, "/data/moli/getMoliBookUserRecordCount", params);
						json = new JSONObject(json).getString("msg");
						int count = new JSONObject(json).getInt("recordCount");
						progressBar.setProgress(count);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	/*----------------------------点击事件监听----------------------------*/
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.uploadLayout:// 上传录音
			if (max == 0) {
				Toast.makeText(context, R.string.bookRecordUploadNone, Toast.LENGTH_SHORT).show();
			} else {
				// Packing is allowed only when the count equals the sentence total. For example,
				// 10 of 10 uploads, while 9 of 10 shows the unfinished message.
				if (progressBar.getProgress() != progressBar.getMax()) {
					Toast.makeText(context, R.string.bookRecordUploadFinish, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, R.string.bookRecordUploadStart, Toast.LENGTH_LONG).show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Map<String, Object> params = new HashMap<String, Object>();
								params.put("moliID", book.getId());
								String json = new MainService().post(context, "/data/moli/packUserSentenceRecord", params);
								// The server's state value goes to UploadHandler.
								uploadHandler.sendEmptyMessage(new JSONObject(json).getInt("state"));
							} catch (Exception e) {
								e.printStackTrace();
								uploadHandler.sendEmptyMessage(9999);
							}
						}
					}).start();
				}
			}
			break;
		case R.id.shareLayout:// 分享
			UMImage urlImage = new UMImage(context, 
					getString(R.string.appIpUpload) + dataList.get(0).getImagePath().replaceAll("\\.([^./]*)$", "_thumb.$1"));	
			SharePop sharePop = new SharePop(this, mController);
			sharePop.setContentID(book.getId());
			sharePop.setToolsID("00000000000000000010");
			sharePop.setToolsNum("20");
			sharePop.setShareContent(getString(R.string.appName), book.getName(), 
					urlImage, getString(R.string.appIpELFstudy)+"/mobile/record/share/"
					+ book.getId() + "/" + userInfo.getId() + "/" +(thumbAdapter.getLastPosition()+1));
			sharePop.showAtLocation(getWindow().getDecorView(),
					Gravity.BOTTOM, 0, 0);
			break;
		case R.id.footView:
			// -1 clears the selected sentence, matching the grey footer that resetFootView(-1)
			// sets.
			adapter.setLastPositionClick(-1);
			footView.setBackgroundResource(R.color.e7e7e7);
			break;
		case R.id.titleText:// 点击标题栏
			adapter.pausePlay();
			// true shows the loading dialog, and the reply opens the other-users dialog through
			// MyHandler message 0.
			getUserData(true);
			break;
		case R.id.otherImg:// 删除按钮
			adapter.pausePlay();
			// Toggles delete mode on the sentence adapter, and the icon shows the new state.
			if (adapter.isDelete()) {
				otherImg.setImageResource(R.drawable.book_record_delete_close);
				adapter.setDelete(false);
			} else {
				otherImg.setImageResource(R.drawable.book_record_delete_open);
				adapter.setDelete(true);
			}
			break;
		default:
			break;
		}
	}
	
	public class MyHandler extends Handler {

		public MyHandler(Looper looper){
			super(looper);
		}	
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Scrolls to currentItem * thumbWidth, clamped to [0, (count - 1) * thumbWidth]. For
			// example, page 3 of 10 with thumbWidth 1065 scrolls to 3195, within the 9585 limit.
			int position = currentItem*thumbWidth;
			int maxLength = (thumbAdapter.getCount()-1)*thumbWidth;
			if (position <= 0) {
				position = 0;
			} 
			if (position > maxLength) {
				position = maxLength;
			}
			thumbList.scrollTo(position);
			if (msg.what == 0) {// 弹出其它用户对话框
				// A dialog is built only when none is showing, so later paging replies reuse the
				// open list.
				if (alertDialog == null || !alertDialog.isShowing()) {
					alertDialog = new AlertDialog.Builder(context).create();
					// Dismissing resets paging and clears the list, so the next opening starts
					// from the first page.
					alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							offset = 0;
							isPull = true;
							userAdapter.clear();
						}
					});
					alertDialog.setCanceledOnTouchOutside(true); // 可取消
					alertDialog.show();
					Window window = alertDialog.getWindow();
					window.setContentView(R.layout.alert_dialog_listview);
					((TextView)window.findViewById(R.id.titleText)).
						setText(getString(R.string.bookRecordOther));
					userListView = (XListView) window
							.findViewById(R.id.listView);
					emptyText = (TextView) inflater.inflate(
							R.layout.view_empty, new ListView(context), false);
					// Tapping the empty view retries from offset 0 without the loading dialog.
					emptyText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							offset = 0;
							getUserData(false);
						}
					});
					((ViewGroup) userListView.getParent()).addView(emptyText);
					userListView.setEmptyView(emptyText);
					userListView.setAdapter(userAdapter);
					userListView.setPullRefreshEnable(true);
					userListView.setPullLoadEnable(true);
					userListView.setXListViewListener(BookRecordActivity.this);
					userListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							alertDialog.dismiss();
							// A row position maps to adapter index position - 1. After a refresh,
							// index 0 holds the logged-in user.
							UserInfo userInfoTemp = userAdapter.getItem(position-1);
							userID = userInfoTemp.getUserID();
							getRecordData();
							userAdapter.setLastPosition(position-1);
							titleText.setText(String.format(getString(R.string.bookRecord), 
									userInfoTemp.getNickname() == null ? userInfoTemp.getUserID() : userInfoTemp.getNickname()));
							if (position-1 == 0) {// 点击的是自己的头像
								adapter.setDelete(false);
								otherImg.setImageResource(R.drawable.book_record_delete_close);
								otherImg.setVisibility(View.VISIBLE);
								bottomLayout.setVisibility(View.VISIBLE);
								footView.setVisibility(View.VISIBLE);
							} else {
								// Delete mode is switched off in both branches. Viewing another
								// user's records also hides the delete icon, the bottom panel and
								// the footer.
								adapter.setDelete(false);
								otherImg.setImageResource(R.drawable.book_record_delete_close);
								otherImg.setVisibility(View.INVISIBLE);
								bottomLayout.setVisibility(View.GONE);
								footView.setVisibility(View.GONE);
							}
						}
					});
				}
				// offset advances by length even if fewer rows came back, so after two pages it is
				// 20.
				offset += length;
				if (isPull) {
					userList.add(0, userInfo);
					userAdapter.replace(userList);
				} else {
					userAdapter.add(userList);
				}
			} else if (msg.what == 1) {// 设置录制列表
				// Entries without listMore get sentences built from the hotspots that have a word.
				// The id is the hotspot index, so skipped hotspots leave gaps: hotspots 0 to 2
				// with an empty word at 1 give ids "0" and "2".
				if(dataList.get(currentItem).getListMore().size() == 0){
					List<BookContentMore> listArr = new ArrayList<BookContentMore>();
					List<BookContentHotspot> hotspotArr = dataList.get(currentItem).getHotspotArr();
					for (int i = 0 ; i < hotspotArr.size(); i++) {
						BookContentHotspot bookContentHotspot = hotspotArr.get(i);
						if (bookContentHotspot.getWord() == null ||
								bookContentHotspot.getWord().equals("")) {
							continue;
						}
						BookContentMore bookContentMore = new BookContentMore();
						bookContentMore.setId(i+"");
						bookContentMore.setAudio(bookContentHotspot.getAudio());
						bookContentMore.setOriginal(bookContentHotspot.getWord());
						bookContentMore.setStartTime(bookContentHotspot.getStartTime());
						bookContentMore.setEndTime(bookContentHotspot.getEndTime());
						listArr.add(bookContentMore);
					}
					// msg.obj is isGotoFirst. It is true from getRecordData after a page or user
					// change, and false from the refresh after an upload.
					adapter.replace(listArr, (boolean)msg.obj, true);
				}else{
					adapter.replace(dataList.get(currentItem).getListMore(), (boolean)msg.obj, true);
				}
				adapter.replaceRecordList(recordList, (boolean)msg.obj);
			}
			// This runs for every message, including 9999, so the empty text, list animations and
			// loading dialog are reset even after a failure.
			if (userAdapter.getCount() == 0) {
				emptyText.setText(R.string.loadingNone);
			}
			onFinish();
			dialog.dismiss();
		}
	}
	
	/**----------------------------获取用户信息----------------------------*/
	
	private void getUserData(final boolean isShow) {
		if (isShow) {
			dialog.show();
		}
		if (emptyText != null) {
			emptyText.setText(R.string.loading);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("contentID", contentID);
					params.put("offset", offset);
					params.put("length", length);
					String json = new MainService().post(context, "/data/moli/getOtherRecordByContentID", params);
					json = new JSONObject(json).getString("msg");
					// The reply replaces userList, and MyHandler then merges it according to
					// isPull.
					userList = new JsonToModelList().analyze(json, UserInfo.class);
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(9999);
				}
			}
		}).start();
	}
	
	/**----------------------------获取录制的数据----------------------------*/
	
	public void getRecordData() {
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				getRecordDataMethod(true);
			}
		}).start();
	}
	
	private void getRecordDataMethod(boolean isGotoFirst) {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("contentID", contentID);
			params.put("userID", userID);
			params.put("offset", 0);
			// Offset 0 with length 9999 asks for this user's records for the page in one request
			// instead of paging.
			params.put("length", 9999);
			String json = new MainService().post(context, "/data/moli/getUserRecordByContent", params);
			json = new JSONObject(json).getString("msg");
			recordList = new JsonToModelList()
					.analyze(json, BookRecord.class);
			
			Message msgs = new Message();
			msgs.what = 1;
			// MyHandler casts this back to boolean.
			msgs.obj = isGotoFirst;
			handler.sendMessage(msgs);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(9999);
		}
	}
	
	/*----------------------------录制相关----------------------------*/
	
	/**
	 * 开始录制声音
	 */
	@SuppressLint("NewApi")
	public void StartRecord() {
		adapter.pausePlay();// 停止正在播放的录音
		recordTimeText.setVisibility(View.VISIBLE);
		recordTimeText.setText(0 + getString(R.string.secondChar));
		
		// 震动提示
		if (Build.VERSION.SDK_INT >= 26) {
			vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
		} else {
			vibrator.vibrate(200);
		}
		// The file name comes from the adapter. StopRecord clears the recorder field, so each new
		// recording creates its own recorder and sets filePath.
		fileName = adapter.getFileName();
		if (recorderUtil == null) {
			filePath = recordPath + fileName + ".mp3";
			// The raw and mp3 files share one base name inside recordPath.
			recorderUtil = new AudioRecorder2Mp3Util(null, recordPath + fileName + ".raw", recordPath + fileName + ".mp3");
		}
		recorderUtil.startRecording();
	}
	
	/**
	 * 停止录制声音
	 */
	public void StopRecord(final int num) {// 录音是否形成mp3文件，上传
		// 在主线程记下这次的录音器、文件、页和句子: 转换和上传时用户可能已经在录下一句
		final AudioRecorder2Mp3Util stopRecorder = recorderUtil;
		final String stopFileName = fileName, stopFilePath = filePath, stopContentID = contentID;
		final int stopPosition = adapter.getLastPositionClick();
		// Clearing the field lets StartRecord create a fresh recorder while this one is still
		// converting.
		recorderUtil = null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 下面用的是这次录音的值, 不是字段
				AudioRecorder2Mp3Util recorderUtil = stopRecorder;
				String fileName = stopFileName, filePath = stopFilePath, contentID = stopContentID;
				try {
					if (recorderUtil != null) {
						recorderUtil.stopRecordingAndConvertFile();
						// num picks the cleanFile argument: 1 when the take goes on to upload, 3
						// otherwise.
						if (num == 0) {
							recorderUtil.cleanFile(1);
						} else {
							recorderUtil.cleanFile(3);
						}
						recorderUtil.close();
						recorderUtil = null;
					}
					// Only num 0 uploads; StopRecordAll(-1) from page changes and onStop never
					// does.
					if (num == 0) {
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("contentID", contentID);
						// sentenceID is the id of the sentence selected when recording stopped.
						// With no valid selection, the mp3 file name is sent instead.
						if (stopPosition != -1 && stopPosition < adapter.getDataList().size()) {
							BookContentMore bookContentMore = adapter.getItem(stopPosition);
							if (bookContentMore != null) {
								params.put("sentenceID", bookContentMore.getId());
							}
						} else {
							params.put("sentenceID", fileName + ".mp3");
						}
						new MainFileService().post(context, "/data/moli/addUserAudioUpload", filePath, params);
						// Records refresh without jumping to the first sentence, and the ring
						// count is fetched again.
						getRecordDataMethod(false);
						notifyProgressBar();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public class RecordTimeHandler extends Handler {

		public RecordTimeHandler(Looper looper){
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Ticks that arrive after a stop are dropped, and StopRecordAll also removes queued
			// ones.
			if (!isRecordFinish) {
				if (msg.what == 0) { // 第一次，开始录音
					StartRecord();
				}
				// obj is elapsed seconds. arg1 grows by 50 per 50 ms tick and is compared with
				// arg2, the duration from the adapter.
				recordTimeText.setText(String.format("%.1f", msg.obj) + getString(R.string.secondChar));
				recordProgressBar.setProgress(msg.arg1);
				// Stops with upload after 15 s or once arg1 passes arg2. With a duration of 3000,
				// ticks run at 0, 50, …, 3000, and the 62nd message, at 3050, stops.
				if ((float)msg.obj > 15 || msg.arg1 > msg.arg2) {
					StopRecordAll(0);
				} else {
					Message message = new Message();
					message.arg1 = msg.arg1+50;
					message.arg2 = msg.arg2;
					message.what = 1;
					message.obj = (float)msg.obj + (float)0.05;
					recordTimeHandler.sendMessageDelayed(message, 50);
				}
			}
		}
	}
	
	/**
	 * 录音按钮点击事件
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A true tag means recording is running, so this tap stops it with num 0, which
			// uploads the take.
			if ((boolean) startImg.getTag()) {
				StopRecordAll(0);
			} else {
				startImg.setTag(true);
				startImg.setImageResource(R.drawable.book_record_mic_stop);
				isRecordFinish = false;
				int duration = adapter.getNowDuration();
				
				Message message = new Message();
				message.arg1 = 0;
				message.arg2 = duration;
				// what 0 makes the handler start the recorder on its first tick. The bar's maximum
				// is the same duration as arg2.
				message.what = 0;
				message.obj = (float)0.0;
				recordTimeHandler.sendMessage(message);
				
				recordProgressBar.setMax(duration);
				recordProgressBar.setProgress(0);
			}
		}
	};
	
	/**
	 * The timer is always stopped and the mic button reset, but StopRecord runs only while
	 * isRecordFinish is false. A second call, such as onStop after a manual stop, does nothing
	 * more.
	 */
	public void StopRecordAll(int num) {
		startImg.setTag(false);
		startImg.setImageResource(R.drawable.book_record_mic);
		recordTimeHandler.removeCallbacksAndMessages(null);
		adapter.notifyDataSetChanged();
		if (!isRecordFinish) {
			StopRecord(num);
		}
		isRecordFinish = true;
	}
	
	public void resetFootView(int position) {
		// Grey means no sentence is selected (-1); white means one is.
		if (position == -1) {
			footView.setBackgroundResource(R.color.e7e7e7);
		} else {
			footView.setBackgroundResource(R.color.white);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		adapter.pausePlay();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen stops recording without uploading.
		StopRecordAll(-1);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 没有登录或没有句子时onCreate提前结束, 适配器没有创建
		if (adapter != null) {
			adapter.stopPlay();
		}
	}
	
	/*----------------------------下拉刷新相关----------------------------*/
	
	@Override
	public void onRefresh() {
		offset = 0;// 从最新的开始加载
		isPull = true;
		getUserData(false);
	}

	@Override
	public void onLoadMore() {
		// Keeps offset, which MyHandler advanced by length, and appends the next page.
		isPull = false;
		getUserData(false);
	}
	
	private void onFinish() {
		// Called after every MyHandler message; does nothing before the dialog's list exists.
		if (userListView != null) {
			userListView.stopRefresh();
			userListView.stopLoadMore();
			userListView.setRefreshTime(new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
					.format(new Date()));
			userListView.refreshFinish(true);
		}
	}
	
	/*----------------------------友盟相关----------------------------*/
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of share sign-in activities go to the Umeng SSO handler registered for that
		// request code, if there is one.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	public class UploadHandler extends Handler {

		public UploadHandler(Looper looper){
			super(looper);
		}	
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				Toast.makeText(context, R.string.bookRecordUploadOk, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, R.string.bookRecordUploadNo, Toast.LENGTH_LONG).show();
			}
		}
	}

}
