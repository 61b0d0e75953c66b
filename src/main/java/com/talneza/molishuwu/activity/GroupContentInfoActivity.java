/*
 * Shows one study group's details and lets the signed-in user dismiss it if they own it, or leave
 * it otherwise. The group arrives as a JSON string in the intent extra "group". Ownership is
 * judged by comparing the group's userID with the logged-in user's id, and the owner also gets an
 * edit link. A confirmed dismiss or leave is posted on a worker thread, and the server's "state"
 * value comes back to MyHandler on the main looper. onDestroy clears the shared fields, so a reply
 * that arrives late is dropped.
 */
package com.talneza.molishuwu.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.Group;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class GroupContentInfoActivity extends BaseActivityFragment
{
	/**
	 * Besides serving as the Context, this is the liveness flag: it is set in onCreate, cleared in
	 * onDestroy and checked by the handler before it touches any view.
	 */
	private Context context;
	/**
	 * onCreate replaces this with the group parsed from the intent, so the empty instance only
	 * exists until then.
	 */
	private Group group = new Group();
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;
	
	private LoadingDialog dialog;
	
	/**
	 * Created on the looper of the thread running onCreate, so handleMessage runs on the UI thread
	 * and may dismiss the dialog and call finish.
	 */
	private MyHandler handler;
	private class MyHandler extends Handler
	{
		public MyHandler(Looper looper)
		{
			super(looper);
		}
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// the screen was destroyed while the request ran
			if(context == null)
			{
				return;
			}
			// The loading dialog is shown just before the worker starts, so it is closed here
			// whichever way the request went.
			dialog.dismiss();
			// msg.what carries the server's "state" field, and 0 means success; any other value,
			// including 9999 from the exception path, shows the failure toast and keeps the screen
			// open.
			if(msg.what == 0)
			{
				Toast.makeText(context, R.string.MainSettingGroupContentToastOk, Toast.LENGTH_LONG).show();
				// Result code 1 is set only on success, so a caller started for a result can tell
				// a finished dismiss or leave from a back press, which keeps the default canceled
				// result.
				setResult(1);
				finish();
			}
			else
			{
				Toast.makeText(context, R.string.MainSettingGroupContentToastNo, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and setFeatureInt must
		// come after it, or the window rejects the request.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_group_content_info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		
		context = this;
		
		dialog = new LoadingDialog(context, false, null);
		handler = new MyHandler(Looper.myLooper());
		
		imageOptions = new ImageOptions().createRoundAvatarNoneOptions();
		imageLoader = ImageLoader.getInstance();
		// The ImageLoader is a process-wide singleton, so it is initialised only if no other
		// screen has done so already.
		if(!imageLoader.isInited())
		{
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}
		
		group = new JsonToModel().analyze(this.getIntent().getStringExtra("group"), Group.class);
		
		findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// This is the same owner test that later picks the label, the dialog title and the
		// endpoint. For a non-owner, otherText keeps its layout text and gets no listener.
		if(group.getUserID().equals(ApplicationAttrs.getInstance().getUserInfo().getId()))
		{
			TextView otherText = (TextView) findViewById(R.id.otherText);
			otherText.setText(R.string.MainSettingGroupContentInfoEdit);
			otherText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(context, GroupAddActivity.class);
					intent.putExtra("group", JSON.toJSONString(group));
					context.startActivity(intent);
					// The screen closes once the editor opens, so going back from the editor skips
					// this screen.
					finish();
				}
			});
		}
		
		TextView exitText = (TextView) findViewById(R.id.exitText);
		exitText.setVisibility(View.VISIBLE);
		if(group.getUserID().equals(ApplicationAttrs.getInstance().getUserInfo().getId()))
		{
			exitText.setText(R.string.MainSettingGroupContentInfoDismiss);
		}
		else
		{
			exitText.setText(R.string.MainSettingGroupContentInfoExit);
		}
		exitText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog is shown before its window content is replaced, because AlertDialog
				// installs its own layout when it is first shown and would overwrite a view set
				// earlier.
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.show();
				Window window = alertDialog.getWindow();
				window.setContentView(R.layout.alert_dialog);
				TextView titleText = (TextView) window.findViewById(R.id.titleText);
				if(group.getUserID().equals(ApplicationAttrs.getInstance().getUserInfo().getId()))
				{
					titleText.setText(R.string.MainSettingGroupContentInfoDismissDialogTitle);
				}
				else
				{
					titleText.setText(R.string.MainSettingGroupContentInfoExitDialogTitle);
				}
				window.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						alertDialog.dismiss();
						
						dialog.show();
						// The network post runs off the main thread because Android rejects
						// network calls on the UI thread.
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								// read the field once: onDestroy sets it to null
								MyHandler handler = GroupContentInfoActivity.this.handler;
								try
								{
									Map<String, Object> requestMap = new HashMap<String, Object>();
									requestMap.put("groupID", group.getId());
									requestMap.put("userID", ApplicationAttrs.getInstance().getUserInfo().getId());
									String responseStr = "";
									// The owner posts to dismissGroup and a member posts to
									// deleteMember, with the same groupID and userID map.
									if(group.getUserID().equals(ApplicationAttrs.getInstance().getUserInfo().getId()))
									{
										responseStr = new MainService().post(context, "/data/LearnGroup/dismissGroup", requestMap);
									}
									else
									{
										responseStr = new MainService().post(context, "/data/LearnGroup/deleteMember", requestMap);
									}
									if(handler != null)
									{
										// If the response is not JSON or lacks "state", a
										// JSONException is thrown and the catch path reports
										// failure.
										handler.sendEmptyMessage(new JSONObject(responseStr).getInt("state"));
									}
								}
								catch(Exception e)
								{
									e.printStackTrace();
									if(handler != null)
									{
										// 9999 is nonzero, so the handler takes its failure
										// branch.
										handler.sendEmptyMessage(9999);
									}
								}
							}
						}).start();
					}
				});
				window.findViewById(R.id.noBtn).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						alertDialog.dismiss();
					}
				});
			}
		});
		
		((TextView) findViewById(R.id.titleText)).setText(R.string.MainSettingGroupContentInfo);
		((TextView) findViewById(R.id.nameText)).setText(getString(R.string.MainSettingGroupContentInfoName, group.getGroupName()));
		((TextView) findViewById(R.id.descriptionText)).setText(group.getDescription());
		// The image URL is the configured upload base string followed by the group's img path.
		imageLoader.displayImage(context.getString(R.string.appIpUpload)+group.getImg(), (ImageView) findViewById(R.id.photoImg), imageOptions);
	}
	
	@Override
	protected void onDestroy()
	{
		// Once context is null the handler ignores late messages, and a worker that reads a null
		// handler sends nothing.
		context = null;
		group = null;
		dialog = null;
		handler = null;
		setContentView(R.layout.view_null);
		
		super.onDestroy();
	}
}
