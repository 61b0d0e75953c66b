/*
 * Shows one learning group: a swipeable grid of member avatars, ten to a page, sits above a
 * pull-to-refresh list of pending join applications. getData fetches the group, its members and
 * its applications on a worker thread and posts message 1 or 9999 to MyHandler, which rebuilds the
 * pages on the main thread, fills the list and clears the busy flags. In edit mode each member
 * cell except the current user's shows a delete badge. A confirmed delete posts to the server on
 * another thread and reports through DeleteHandler, which reloads everything on success. onDestroy
 * nulls most fields, and both handlers check for null before touching views.
 */
package com.talneza.molishuwu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.talneza.molishuwu.R;
import com.talneza.molishuwu.adapter.GroupContentApplyAdapter;
import com.talneza.molishuwu.adapter.ViewPagerAdapter;
import com.talneza.molishuwu.model.Group;
import com.talneza.molishuwu.model.GroupUser;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.weidgets.LoadingDialog;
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

public class GroupContentActivity extends BaseActivityFragment implements XListView.IXListViewListener {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Holds the application rows; it starts empty and is filled only by MyHandler.
	 */
	private GroupContentApplyAdapter adapter;
	/**
	 * One busy dialog shared by the delete flow and the reload that follows it; MyHandler and
	 * DeleteHandler dismiss it.
	 */
	private LoadingDialog dialog;
	private MyHandler handler;
	private DeleteHandler deleteHandler;
	/**
	 * Set when a fetch starts and cleared only in onFinish, so repeated calls from onCreate,
	 * onResume and pull-to-refresh while a request runs are dropped.
	 */
	private boolean isGetting;
	/**
	 * Members of the group; MyHandler turns them into avatar pages.
	 */
	private List<GroupUser> dataList = new ArrayList<GroupUser>();
	/**
	 * Pending join applications shown in the XListView.
	 */
	private List<GroupUser> applyList = new ArrayList<GroupUser>();
	/**
	 * Chooses whether the next result replaces the application rows (true) or is appended to them
	 * (false).
	 */
	private boolean isRefresh = true;
	private SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
	private TextView titleText;
	private ViewPager viewPager;
	private TextView memberText;
	private TextView pageText;
	private TextView editText;
	private TextView applyText;
	private XListView listView;
	/**
	 * Filled by DisplayUtil.GetDisplayWindow in onCreate; index 0 is divided by five to size each
	 * member cell.
	 */
	private int[] displayArr = new int[2];
	private DisplayImageOptions imageOptions;
	private DisplayImageOptions avatarImageOptions;
	private ImageLoader imageLoader;
	/**
	 * Replaced from the "group" intent extra in onCreate and again by each successful fetch.
	 */
	private Group group = new Group();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_group_content);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		context = this;
		dialog = new LoadingDialog(context,false,null);
		handler = new MyHandler(Looper.myLooper());
		deleteHandler = new DeleteHandler(Looper.myLooper());
		inflater = LayoutInflater.from(context);
		DisplayUtil displayUtil = new DisplayUtil();
		imageOptions = new ImageOptions().createEllipseAvatarOptions(5);
		avatarImageOptions = new ImageOptions().createRoundAvatarNoneOptions();
		imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}

		// The caller passes the group as a JSON string under "group"; every request below uses its
		// id.
		group = new JsonToModel().analyze(getIntent().getStringExtra("group"), Group.class);
		
		findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupContentActivity.this.finish();
			}
		});
		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText(group.getGroupName());
		ImageView otherImg = (ImageView) findViewById(R.id.otherImg);
		otherImg.setImageResource(R.drawable.group_content_info);
		otherImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 2 is matched in onActivityResult so that the info screen can close
				// this one.
				Intent intent = new Intent(context, GroupContentInfoActivity.class);
				intent.putExtra("group", JSON.toJSONString(group));
				startActivityForResult(intent, 2);
			}
		});

		// Inflated against a throwaway ListView parent with attach false, so the header gets
		// list-style layout params before it is added as a list header.
		View headView = inflater.inflate(R.layout.activity_group_content_head, new ListView(context), false);
		viewPager = (ViewPager) headView.findViewById(R.id.viewPager);
		memberText = (TextView) headView.findViewById(R.id.memberText);
		pageText = (TextView) headView.findViewById(R.id.pageText);
		editText = (TextView) headView.findViewById(R.id.editText);
		applyText = (TextView) headView.findViewById(R.id.applyText);

		pageText.setText("1/1");
		// The edit text's tag holds the edit-mode flag: false means normal view, true means delete
		// badges are showing.
		editText.setTag(false);
		editText.setVisibility(View.VISIBLE);
		editText.setBackgroundResource(R.color.transparent);
		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Walks only the pages that are children of the pager at this moment, then each
				// row, then each cell; a page built later reads the tag itself in MyHandler.
				if ((Boolean) editText.getTag()) {
					editText.setTag(false);
					editText.setText(R.string.edit);
					for (int i = 0; i < viewPager.getChildCount(); i++) {
						LinearLayout viewPagerlayout = (LinearLayout) viewPager.getChildAt(i);
						for (int j = 0; j < viewPagerlayout.getChildCount(); j++) {
							LinearLayout layout = (LinearLayout) viewPagerlayout.getChildAt(j);
							for (int k = 0; k < layout.getChildCount(); k++) {
								RelativeLayout r = (RelativeLayout) layout.getChildAt(k);
								r.findViewById(R.id.selectImg).setVisibility(View.GONE);
							}
						}
					}
				} else {
					editText.setTag(true);
					editText.setText(R.string.no);
					for (int i = 0; i < viewPager.getChildCount(); i++) {
						LinearLayout viewPagerlayout = (LinearLayout) viewPager.getChildAt(i);
						for (int j = 0; j < viewPagerlayout.getChildCount(); j++) {
							LinearLayout layout = (LinearLayout) viewPagerlayout.getChildAt(j);
							for (int k = 0; k < layout.getChildCount(); k++) {
								RelativeLayout r = (RelativeLayout) layout.getChildAt(k);
								ImageView selectImg = (ImageView) r.findViewById(R.id.selectImg);
								// A cell's badge tag is false for the current user, so entering
								// edit mode never offers self-removal.
								if ((Boolean) selectImg.getTag()) {
									r.findViewById(R.id.selectImg).setVisibility(View.VISIBLE);
								}
							}
						}
					}
				}
			}
		});
		memberText.setText(getString(R.string.MainSettingGroupContentNum, 0));
		applyText.setText(getString(R.string.MainSettingGroupContentApply, 0));

		displayArr = displayUtil.GetDisplayWindow(this);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
		// Two rows of cells, each 75dp of avatar plus 12sp of name text; for example 150px + 24px
		// = 174px per row on a 2x density screen, giving 348px.
		params.height = (displayUtil.dp2px(context, 75) + displayUtil.sp2px(context, 12)) * 2;
		viewPager.setLayoutParams(params);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				// Pages are counted from 1 for display, so the third of four pages reads "3/4".
				pageText.setText(new StringBuilder().append(viewPager.getCurrentItem() + 1).append("/").append((viewPager.getAdapter().getCount())).toString());
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		listView = (XListView) findViewById(R.id.listView);
		// Added as a non-selectable header, so the member grid scrolls with the application list.
		listView.addHeaderView(headView, null, false);
		listView.setPullRefreshEnable(true);
		// Load-more is turned off; paging happens only through pull-to-refresh.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		adapter = new GroupContentApplyAdapter(context, new ArrayList<GroupUser>());
		listView.setAdapter(adapter);
		getData();
	}

	/**
	 * Runs three posts in order on a new thread, each with the same groupID map: group details,
	 * member list, then applications. Each response's "msg" field is parsed into models. If any
	 * step throws, message 9999 is sent and the views are not rebuilt.
	 */
	public void getData() {
		if (!isGetting) {
			isGetting = true;
			// Both lists are reset before the thread starts, so a failed fetch leaves them empty.
			applyList = new ArrayList<GroupUser>();
			dataList = new ArrayList<GroupUser>();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("groupID", group.getId());
						String json = new MainService().post(context, "/data/LearnGroup/getGroupByGroupID", map);
						// Replaces the group with the server's copy; the map was already built, so
						// the next two calls still use the original id.
						group = new JsonToModel().analyze(new JSONObject(json).getString("msg"), Group.class);
						json = new MainService().post(context, "/data/LearnGroup/getLearnGroupUserList", map);
						dataList = new JsonToModelList().analyze(new JSONObject(json).getString("msg"), GroupUser.class);
						json = new MainService().post(context, "/data/LearnGroup/getApplyLearnGroupDataList", map);
						applyList = new JsonToModelList().analyze(new JSONObject(json).getString("msg"), GroupUser.class);
						// The handler is nulled in onDestroy, so a result that arrives after the
						// screen closes is discarded here.
						if (handler != null) {
							handler.sendEmptyMessage(1);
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
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Also runs right after onCreate; isGetting makes that second call a no-op while the first
		// fetch is still running.
		getData();
	}

	@Override
	public void onRefresh() {
		isRefresh = true;
		getData();
	}

	@Override
	public void onLoadMore() {
		isRefresh = false;
		getData();
	}

	/**
	 * Called on the main thread after every fetch result, success or failure, to unlock getData
	 * and stop both list indicators, stamping the time as month-day hour:minute.
	 */
	public void onFinish() {
		isGetting = false;
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(format.format(new Date()));
		listView.refreshFinish(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 from the group info screen closes this screen as well.
		if (requestCode == 2 && resultCode == 1) {
			GroupContentActivity.this.finish();
		}
	}
	
	
	/**
	 * Runs on the main looper, so it can touch views that the worker thread cannot. A null adapter
	 * means onDestroy already ran, and then the message is ignored.
	 */
	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (adapter != null) {
				if (msg.what == 1) {
					titleText.setText(group.getGroupName());
					List<View> viewList = new ArrayList<View>();
					// Builds one page per ten members, rounding up: 12 members gives 12 / 10.0 =
					// 1.2, so i takes the values 0 and 1 and yields two pages. With no members, no
					// page is built.
					for (double i = 0; i < dataList.size() / 10.0; i++) {
						LinearLayout linearLayout = new LinearLayout(context);
						LinearLayout topRow = new LinearLayout(context);
						LinearLayout bottomRow = new LinearLayout(context);
						linearLayout.setOrientation(LinearLayout.VERTICAL);
						linearLayout.addView(topRow);
						linearLayout.addView(bottomRow);
						for (int j = 0; j < 10; j++) {
							// Flat member position for this slot, e.g. page 1, slot 3 gives 13;
							// slots at or past the list size stay empty.
							final int index = (int) ((i * 10) + j);
							if (index <= dataList.size() - 1) {
								RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.activity_group_content_head_item, new LinearLayout(context), false);
								final ImageView selectImg = (ImageView) relativeLayout.findViewById(R.id.selectImg);
								// a refresh replaces dataList; taps use the member this cell was built for
								final GroupUser member = dataList.get(index);
								selectImg.setImageResource(R.drawable.group_content_delete);
								// the current user cannot remove themselves
								if (dataList.get(index).getId().equals(ApplicationAttrs.getInstance().getUserInfo().getId())) {
									selectImg.setTag(false);
								} else {
									selectImg.setTag(true);
									// A cell built while edit mode is already on shows its badge
									// at once, matching the cells toggled by the edit button.
									if ((Boolean) editText.getTag()) {
										selectImg.setVisibility(View.VISIBLE);
									}
								}
								selectImg.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Rechecked at tap time because the badge is only hidden,
										// not disabled, for the current user.
										if (!member.getId().equals(ApplicationAttrs.getInstance().getUserInfo().getId())) {
											final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
											alertDialog.setCanceledOnTouchOutside(true);
											alertDialog.show();
											Window window = alertDialog.getWindow();
											window.setContentView(R.layout.alert_dialog_more);
											((TextView) window.findViewById(R.id.titleText)).setText(R.string.alertTitle);
											TextView moreText = (TextView) window.findViewById(R.id.moreText);
											moreText.setGravity(Gravity.CENTER);
											// Falls back to the user id when there is no nickname,
											// as every name display here does.
											moreText.setText(getString(R.string.MainSettingGroupContentNumDeleteTitle, member.getNickname() == null ? member.getId() : member.getNickname()));
											window.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													alertDialog.dismiss();
													// The busy dialog stays up until DeleteHandler
													// dismisses it after a failure, or until the reload
													// it starts finishes.
													dialog.show();
													new Thread(new Runnable() {
														@Override
														public void run() {
															try {
																Map<String, Object> map = new HashMap<String, Object>();
																map.put("groupID", group.getId());
																map.put("userID", member.getId());
																String json = new MainService().post(context, "/data/LearnGroup/deleteMember", map);
																if (deleteHandler != null) {
																	// The server's "state" field becomes the message
																	// code, and 0 means the member was removed.
																	deleteHandler.sendEmptyMessage(new JSONObject(json).getInt("state"));
																}
															} catch (Exception e) {
																e.printStackTrace();
																if (deleteHandler != null) {
																	deleteHandler.sendEmptyMessage(9999);
																}
															}
														}
													}).start();
												}
											});
											window.findViewById(R.id.noBtn).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													alertDialog.dismiss();
												}
											});
										}
									}
								});
								// Tapping anywhere on a cell opens a profile dialog with the
								// member's name and avatar, whether or not edit mode is on.
								relativeLayout.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
										alertDialog.setCanceledOnTouchOutside(true);
										alertDialog.show();
										Window window = alertDialog.getWindow();
										window.setContentView(R.layout.activity_group_content_dialog);
										((TextView) window.findViewById(R.id.nameText)).setText(member.getNickname() == null ? member.getId() : member.getNickname());
										imageLoader.displayImage(new StringBuilder(context.getString(R.string.appIpUpload)).append(member.getPortraitUser()).toString(), (ImageView) window.findViewById(R.id.photoImg), avatarImageOptions);
										window.findViewById(R.id.okText).setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												alertDialog.dismiss();
											}
										});
									}
								});
								// Slots 0 to 4 fill the top row and slots 5 to 9 the bottom row,
								// five cells across.
								if (j < 5) {
									topRow.addView(relativeLayout);
								} else {
									bottomRow.addView(relativeLayout);
								}
								LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) relativeLayout.getLayoutParams();
								params.width = displayArr[0] / 5;
								relativeLayout.setLayoutParams(params);
								GroupUser groupUser = dataList.get(index);
								ImageView imageView = (ImageView) relativeLayout.findViewById(R.id.imageView);
								TextView textView = (TextView) relativeLayout.findViewById(R.id.textView);
								TextView adminText = (TextView) relativeLayout.findViewById(R.id.adminText);
								// The admin label shows on the cell whose id equals the group's
								// admin id.
								if (groupUser.getAdminID().equals(groupUser.getId())) {
									adminText.setVisibility(View.VISIBLE);
								}
								textView.setText(groupUser.getNickname() == null ? groupUser.getId() : groupUser.getNickname());
								imageLoader.displayImage(new StringBuilder(context.getString(R.string.appIpUpload)).append(groupUser.getPortraitUser()).toString(), imageView, imageOptions);
							}
						}
						viewList.add(linearLayout);
					}
					memberText.setText(getString(R.string.MainSettingGroupContentNum, dataList.size()));
					applyText.setText(getString(R.string.MainSettingGroupContentApply, applyList.size()));
					ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(viewList);
					// A new adapter is set on every fetch, so the pages always mirror the latest
					// member list.
					viewPager.setAdapter(viewPagerAdapter);
					pageText.setText(new StringBuilder().append(viewPager.getCurrentItem() + 1).append("/").append((viewList.size())).toString());
					// Applications replace the rows on pull-to-refresh; when isRefresh is false
					// they are appended instead.
					if (isRefresh) {
						adapter.replace(applyList);
					} else {
						adapter.add(applyList);
					}
				}
				// Runs for both success and 9999, so a failed fetch still stops the spinners and
				// unlocks getData.
				onFinish();
				dialog.dismiss();
			}
		}
	}
	
	
	/**
	 * Handles the outcome of one member deletion on the main thread. Code 0 means success, and any
	 * other code, including 9999 from an exception, means failure.
	 */
	private class DeleteHandler extends Handler {
		public DeleteHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// the screen was destroyed while the request ran
			if (context == null) {
				return;
			}
			if (msg.what == 0) {
				Toast.makeText(context, R.string.MainSettingGroupContentToastOk, Toast.LENGTH_LONG).show();
				// Keeps the busy dialog up; MyHandler dismisses it once the reload completes.
				getData();
			} else {
				Toast.makeText(context, R.string.MainSettingGroupContentToastNo, Toast.LENGTH_LONG).show();
				dialog.dismiss();
			}
		}
	}
	
	
	@Override
	protected void onDestroy() {
		// Nulling context, adapter and both handlers makes late worker results and handler
		// messages stop at their null checks instead of touching released views.
		context = null;
		inflater = null;
		adapter = null;
		dialog = null;
		handler = null;
		deleteHandler = null;
		dataList = null;
		applyList = null;
		format = null;
		titleText = null;
		viewPager = null;
		memberText = null;
		pageText = null;
		editText = null;
		applyText = null;
		listView = null;
		// Swaps in an empty layout before destruction so that the old view tree is detached.
		setContentView(R.layout.view_null);
		super.onDestroy();
	}
}
