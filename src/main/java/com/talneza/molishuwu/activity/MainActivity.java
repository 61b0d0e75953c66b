/*
 * Hosts a five-tab home screen, switching among fragments that are created on first selection and
 * afterwards hidden or shown, one transaction per tab click. The shared index field records the
 * selected tab (1 to 5). resetTab restyles the tab bar and title from it, and the search icon's
 * click handler reads it to choose a destination. Worker threads fetch a book count and the latest
 * version record, then post message codes to a handler on the main looper, which updates the
 * title, shows an update prompt that can download and open a new package, or reports a failed
 * download. A back press exits only when it is repeated within two seconds.
 */
package com.talneza.molishuwu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.fragment.MainCreaterFragment;
import com.talneza.molishuwu.fragment.MainFindFragment;
import com.talneza.molishuwu.fragment.MainGroupFragment;
import com.talneza.molishuwu.fragment.MainIndexFragment;
import com.talneza.molishuwu.fragment.MainSettingsFragment;
import com.talneza.molishuwu.model.UpdateVersion;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.DownloadUtil;
import com.talneza.molishuwu.util.JsonToModel;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;

import org.json.JSONObject;

public class MainActivity extends BaseActivityFragment
{
	/**
	 * Runs on the looper given to it, which onCreate takes from the main thread, so worker threads
	 * route UI work through message codes: 0 refreshes the title with bookTotal, 1 opens the
	 * update prompt built from updateVersion, and 2 shows a failure toast; any other code, such as
	 * 9999, does nothing.
	 */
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
			
			if(msg.what == 0)
			{
				// bookTotal was written by the count thread just before it sent code 0; for
				// example, a count of 120 gives the title text followed by " (120)".
				titleText.setText(getString(R.string.MainIndex) + " (" + bookTotal + ")");
			}
			else if(msg.what == 1)
			{
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		        // The prompt cannot be cancelled, so the user has to pick one of its two buttons.
		        alertDialog.setCancelable(false);
		        alertDialog.show();
		        final Window window = alertDialog.getWindow();
		        // The whole content view is replaced, so the title, text and buttons are looked up
		        // in the custom layout rather than set through the builder.
		        window.setContentView(R.layout.alert_dialog_more);

				TextView titleText = (TextView)window.findViewById(R.id.titleText);
				TextView moreText = (TextView)window.findViewById(R.id.moreText);
				Button okBtn = (Button)window.findViewById(R.id.okBtn);
				Button noBtn = (Button)window.findViewById(R.id.noBtn);

				titleText.setText(getString(R.string.MainIndexUpdateTitle));
				// The format string is filled with the version name, size and description, in that
				// order.
				moreText.setText(String.format(getString(R.string.MainIndexUpdateMore), updateVersion.getVersionName(), updateVersion.getSize(), updateVersion.getDescription()));
		
				okBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						alertDialog.dismiss();
						
						final AlertDialog alertDialog1 = new AlertDialog.Builder(context).create();
				        alertDialog1.setCancelable(false);
				        alertDialog1.show();
				        Window window = alertDialog1.getWindow();
				        window.setContentView(R.layout.alert_dialog_updating);

						TextView titleText = (TextView)window.findViewById(R.id.titleText);
						final ProgressBar progressBar = (ProgressBar)window.findViewById(R.id.progressBar);
						Button okBtn = (Button)window.findViewById(R.id.okBtn);
						Button noBtn = (Button)window.findViewById(R.id.noBtn);

						// The tag starts as Boolean true, and the cancel button sets it to false;
						// this same bar object is handed to the download call below.
						progressBar.setTag(true);
						titleText.setText(getString(R.string.MainIndexUpdatingTitle));
						okBtn.setText(R.string.MainIndexUpdatingBackgrond);
						noBtn.setText(R.string.MainIndexUpdatingCancel);
				
						okBtn.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View arg0)
							{
								// Choosing to continue in the background only closes the dialog;
								// the download thread keeps running.
								alertDialog1.dismiss();
							}
						});
				
						noBtn.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View arg0)
							{
								progressBar.setTag(false);
								alertDialog1.dismiss();
							}
						});

						// The download runs off the main thread. A non-null path launches the
						// package viewer and returns without sending any message, while a null
						// path or any caught exception falls through to code 2.
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
							    	String filePath = new DownloadUtil().DownloadFileWithProgressBar(context, "/mlsw.apk", updateVersion.getApk(), progressBar);
							    	if(filePath != null)
							    	{
										Intent intent = new Intent();
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.setAction("android.intent.action.VIEW");
										Uri uri = null;
										if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
										{
											// The authority string must match a FileProvider
											// declared in the app manifest, or getUriForFile
											// throws.
											uri = FileProvider.getUriForFile(context, "com.talneza.molishuwu.fileprovider", new File(filePath));
											intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										}
										else
										{
											uri = Uri.fromFile(new File(filePath));
										}
										// The package-archive MIME type routes the intent to the
										// system package installer.
										intent.setDataAndType(uri, "application/vnd.android.package-archive");
										startActivity(intent);
										return;
							    	}
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
								
								handler.sendEmptyMessage(2);
							}
						}).start();
					}
				});
		
				// Declining only dismisses the prompt; nothing is stored, so the check in the next
				// onCreate can prompt again.
				noBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						alertDialog.dismiss();
					}
				});
			}
			else if(msg.what == 2)
			{
				Toast.makeText(context, R.string.MainIndexUpdatingFailed, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Selected tab: 1 home, 2 collect, 3 group, 4 creater, 5 settings. It starts at 1 to match the
	 * performClick in onCreate.
	 */
	private int index = 1;
	/**
	 * Set by the count thread and read on the main thread; it stays 0 until a fetch succeeds.
	 */
	private int bookTotal;
	/**
	 * Time of the last back press that showed the exit toast. Starting at 0 means the first press
	 * is always outside the 2000 ms window.
	 */
	private long exitTime = 0;
	private View lineView;
	private ImageView bgImg, logoImg, otherImg, collectionTabImg, indexTabImg, groupTabImg, createrTabImg, settingsTabImg;
	private TextView titleText, collectionText, indexText, groupText, createrText, settingsText;
	private LinearLayout collectLayout, indexLayout, groupLayout, createrLayout, settingsLayout;
	/**
	 * Replaced wholesale by the version thread before that thread sends code 1.
	 */
	private UpdateVersion updateVersion = new UpdateVersion();

	/**
	 * Each fragment field is null until its tab is first chosen or onCreate restores it, and
	 * hideFragments and the tab listener branch on that null.
	 */
	private MainIndexFragment mainIndexFragment;
	private MainFindFragment mainFindFragment;
	private MainGroupFragment mainGroupFragment;
	private MainCreaterFragment mainCreaterFragment;
	private MainSettingsFragment mainSettingsFragment;
	
	private FragmentManager fm;
	private Context context;
	private MyHandler handler;
	
	/**
	 * Each click hides every existing fragment, then adds or shows the chosen one, so only one is
	 * visible after the commit. index must be set before resetTab, because resetTab styles the bar
	 * from it.
	 */
	private OnClickListener tabListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			FragmentTransaction ft = fm.beginTransaction();
			hideFragments(ft);
			
			switch(view.getId())
			{
				case R.id.indexLayout:
				{
					index = 1;
				    
					resetTab();
					
					// The book count is fetched only when the home fragment is first created, not
					// on later returns to this tab.
					if(mainIndexFragment == null)
					{
						titleText.setText(R.string.MainIndex);
						
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									// The response's "msg" field is itself a JSON string that
									// holds "bookSum", which is why it is parsed twice.
									String str1 = new MainService().post(context, "/data/moli/getMoliBookCounts", null);
									JSONObject jsonObject1 = new JSONObject(str1);
									JSONObject jsonObject2 = new JSONObject(jsonObject1.getString("msg"));
									bookTotal = jsonObject2.getInt("bookSum");
									handler.sendEmptyMessage(0);
								}
								catch(Exception e)
								{
									e.printStackTrace();
									
									// Code 9999 has no handler branch, so a failed fetch leaves
									// the title unchanged.
									handler.sendEmptyMessage(9999);
								}
							}
						}).start();
						
						// A newly added fragment is visible because hideFragments ran before it
						// existed.
						mainIndexFragment = MainIndexFragment.newInstance();
						ft.add(R.id.contentLayout, mainIndexFragment);
					}
					else
					{
						ft.show(mainIndexFragment);
					}
				}
				break;
					
				case R.id.collectLayout:
				{
					index = 2;
					
					resetTab();
					
					if(mainFindFragment == null)
					{
						mainFindFragment = MainFindFragment.newInstance();
						ft.add(R.id.contentLayout, mainFindFragment);
					}
					else
					{
						ft.show(mainFindFragment);
					}
				}
				break;					

				case R.id.groupLayout:
				{
					index = 3;
					
					resetTab();
					
					if(mainGroupFragment == null)
					{
						mainGroupFragment = MainGroupFragment.newInstance();
						ft.add(R.id.contentLayout, mainGroupFragment);
					}
					else
					{
						ft.show(mainGroupFragment);
					}
				}
				break;					

				case R.id.createrLayout:
				{
					index = 4;
					
					resetTab();
					
					if(mainCreaterFragment == null)
					{
						// Unlike the other tabs, this fragment is given a request path and null
						// extras.
						mainCreaterFragment = MainCreaterFragment.newInstance("/data/moli/getCreatedUser", null);
						ft.add(R.id.contentLayout, mainCreaterFragment);
					}
					else
					{
						ft.show(mainCreaterFragment);
					}
				}
				break;					

				case R.id.settingsLayout:
				{
					index = 5;
					
					resetTab();
					
					if(mainSettingsFragment == null)
					{
						mainSettingsFragment = MainSettingsFragment.newInstance();
						ft.add(R.id.contentLayout, mainSettingsFragment);
					}
					else
					{
						ft.show(mainSettingsFragment);
					}
				}
				break;					
			}
			
			// commitAllowingStateLoss lets a switch go through even after the state has been
			// saved, though that change may be lost if the activity is recreated.
			ft.commitAllowingStateLoss();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        // requestWindowFeature must come before setContentView, and setFeatureInt comes after it
        // to inflate the custom title layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_main_index);

        UmengUpdateAgent.update(this);
        
        // Kept so that anonymous listeners and worker threads can reach the activity.
        context = this;
        
        // onCreate runs on the main thread, so this is the main looper, and the handler can safely
        // touch views.
        handler = new MyHandler(Looper.myLooper());
        
		lineView = findViewById(R.id.lineView);
        bgImg = (ImageView)findViewById(R.id.bgImg);
        logoImg = (ImageView)findViewById(R.id.logoImg);
        titleText = (TextView)findViewById(R.id.titleText);
        otherImg = (ImageView)findViewById(R.id.otherImg);
        collectLayout = (LinearLayout)findViewById(R.id.collectLayout);
        indexLayout = (LinearLayout)findViewById(R.id.indexLayout);
        groupLayout = (LinearLayout)findViewById(R.id.groupLayout);
        createrLayout = (LinearLayout)findViewById(R.id.createrLayout);
        settingsLayout = (LinearLayout)findViewById(R.id.settingsLayout);
        collectionText = (TextView)findViewById(R.id.collectionText);
        indexText = (TextView)findViewById(R.id.indexText);
        groupText = (TextView)findViewById(R.id.groupText);
        createrText = (TextView)findViewById(R.id.createrText);
        settingsText = (TextView)findViewById(R.id.settingsText);
        collectionTabImg = (ImageView)findViewById(R.id.collectionTabImg);
        indexTabImg = (ImageView)findViewById(R.id.indexTabImg);
        groupTabImg = (ImageView)findViewById(R.id.groupTabImg);
        createrTabImg = (ImageView)findViewById(R.id.createrTabImg);
        settingsTabImg = (ImageView)findViewById(R.id.settingsTabImg);
        collectLayout.setOnClickListener(tabListener);
        indexLayout.setOnClickListener(tabListener);
        groupLayout.setOnClickListener(tabListener);
        createrLayout.setOnClickListener(tabListener);
        settingsLayout.setOnClickListener(tabListener);
        fm = getSupportFragmentManager();
        
		// After recreation the FragmentManager restores the fragments itself. Matching them by
		// simple class name rebinds the fields, so tab clicks show the existing fragments instead
		// of adding duplicates.
		if(savedInstanceState != null && fm.getFragments() != null)
		{
			for(Fragment fragment : fm.getFragments())
			{
    			if(fragment.getClass().getSimpleName().equals(MainIndexFragment.class.getSimpleName()))
    			{
    				mainIndexFragment = (MainIndexFragment)fragment;
    			}
    			
    			if(fragment.getClass().getSimpleName().equals(MainFindFragment.class.getSimpleName()))
    			{
    				mainFindFragment = (MainFindFragment)fragment;
    			}
    			
    			if(fragment.getClass().getSimpleName().equals(MainGroupFragment.class.getSimpleName()))
    			{
    				mainGroupFragment = (MainGroupFragment)fragment;
    			}
    			
    			if(fragment.getClass().getSimpleName().equals(MainCreaterFragment.class.getSimpleName()))
    			{
    				mainCreaterFragment = (MainCreaterFragment)fragment;
    			}
    			
    			if(fragment.getClass().getSimpleName().equals(MainSettingsFragment.class.getSimpleName()))
    			{
    				mainSettingsFragment = (MainSettingsFragment)fragment;
    			}
			}
		}

		// Simulates a home-tab click, so tab 1 is selected and styled on every creation, including
		// after a restore.
		indexLayout.performClick();
		
		// otherImg is shown only on tabs 1 and 4 by resetTab, and only those two cases act.
		otherImg.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch(index)
				{
					case 1:
					{
						startActivity(new Intent(context, MainSearchActivity.class));
					}
					break;

					case 4:
					{
						startActivity(new Intent(context, MainSearchCreaterActivity.class));
					}
					break;
				}
			}
        });
    	
        // Runs on every creation: the "msg" field is parsed into an UpdateVersion and its code is
        // compared with the installed versionCode. Only a strictly greater code posts 1, so a
        // server code of 12 against an installed 11 prompts, and 11 against 11 does not. Failures
        // are only logged.
        new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String str1 = new MainService().post(context, "/data/moli/getLastVersionForAndroid", null);		
					JSONObject jsonObject1 = new JSONObject(str1);
					updateVersion = new JsonToModel().analyze(jsonObject1.getString("msg"), UpdateVersion.class);
					
					PackageManager packageManager = getPackageManager();
					PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
					if(updateVersion.getVersionCode() > packageInfo.versionCode)
			    	{
						handler.sendEmptyMessage(1);
			    	}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
        }).start();
	}
	
	/**
	 * Puts every tab into its unselected look (plain icon, c999999 text) and hides bgImg, logoImg
	 * and otherImg, then applies the selected tab from index. Resetting first means no earlier
	 * highlight is left behind.
	 */
	private void resetTab()
	{
		lineView.setVisibility(View.VISIBLE);
		bgImg.setVisibility(View.GONE);
		logoImg.setVisibility(View.GONE);
		otherImg.setVisibility(View.GONE);
		
		collectionTabImg.setImageResource(R.drawable.main_collect);
		indexTabImg.setImageResource(R.drawable.main_index);
		groupTabImg.setImageResource(R.drawable.main_group);
		createrTabImg.setImageResource(R.drawable.main_creater);
		settingsTabImg.setImageResource(R.drawable.main_settings);
		
		collectionText.setTextColor(ContextCompat.getColor(context, R.color.c999999));
		indexText.setTextColor(ContextCompat.getColor(context, R.color.c999999));
		groupText.setTextColor(ContextCompat.getColor(context, R.color.c999999));
		createrText.setTextColor(ContextCompat.getColor(context, R.color.c999999));
		settingsText.setTextColor(ContextCompat.getColor(context, R.color.c999999));
		
		switch (index)
		{
			// The home tab shows the background and logo in place of the title, but still sets the
			// title text with the current bookTotal.
			case 1:
			{
				bgImg.setVisibility(View.VISIBLE);
				logoImg.setVisibility(View.VISIBLE);
				lineView.setVisibility(View.GONE);
				titleText.setVisibility(View.GONE);
				titleText.setText(getString(R.string.MainIndex) + " (" + bookTotal + ")");
				otherImg.setVisibility(View.VISIBLE);
				otherImg.setImageResource(R.drawable.main_index_search);

				indexTabImg.setImageResource(R.drawable.main_index_hit);
				indexText.setTextColor(ContextCompat.getColor(context, R.color.mainColor));
			}
			break;					

			case 2:
			{
				titleText.setVisibility(View.VISIBLE);
				titleText.setText(R.string.MainCollect);

				collectionTabImg.setImageResource(R.drawable.main_collect_hit);
				collectionText.setTextColor(ContextCompat.getColor(context, R.color.mainColor));
			}
			break;					

			case 3:
			{
				titleText.setVisibility(View.VISIBLE);
				titleText.setText(R.string.MainGroup);
				
				groupTabImg.setImageResource(R.drawable.main_group_hit);
				groupText.setTextColor(ContextCompat.getColor(context, R.color.mainColor));
				
				// On the first selection the fragment is still null, because tabListener calls
				// resetTab before creating it, so myResume runs only on later selections.
				if(mainGroupFragment != null)
				{
					mainGroupFragment.myResume();
				}
			}
			break;					

			case 4:
			{
				titleText.setVisibility(View.VISIBLE);
				titleText.setText(R.string.MainCreater);
				otherImg.setVisibility(View.VISIBLE);
				otherImg.setImageResource(R.drawable.main_index_search);

				createrTabImg.setImageResource(R.drawable.main_creater_hit);
				createrText.setTextColor(ContextCompat.getColor(context, R.color.mainColor));
			}
			break;					

			case 5:
			{
				titleText.setVisibility(View.VISIBLE);
				titleText.setText(R.string.MainSettings);
				
				settingsTabImg.setImageResource(R.drawable.main_settings_hit);
				settingsText.setTextColor(ContextCompat.getColor(context, R.color.mainColor));
			}
			break;					
		}
	}
	
	/**
	 * Hides only the fragments that exist; null fields are skipped, so this is safe to call before
	 * any tab has been created.
	 */
	private void hideFragments(FragmentTransaction transaction)
	{
		if(mainIndexFragment != null)
		{
			transaction.hide(mainIndexFragment);
		}
		
		if(mainFindFragment != null)
		{
			transaction.hide(mainFindFragment);
		}
		
		if(mainGroupFragment != null)
		{
			transaction.hide(mainGroupFragment);
		}
		
		if(mainCreaterFragment != null)
		{
			transaction.hide(mainCreaterFragment);
		}
		
		if(mainSettingsFragment != null)
		{
			transaction.hide(mainSettingsFragment);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Refreshes the group fragment on every resume, even when another tab is showing.
		if(mainGroupFragment != null)
		{
			mainGroupFragment.myResume();
		}
	}

    /**
     * Two back presses within 2000 ms are needed to exit. With exitTime at 0, a press at 10000
     * shows the toast and stores 10000; a press at 11500 gives a difference of 1500, so the app
     * exits, while a press at 12500 gives 2500 and shows the toast again. Returning true consumes
     * the key, so the default back handling never runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean returnValue = false;
    	
        if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
        {
            if ((System.currentTimeMillis() - exitTime) > 2000)
            {
                Toast.makeText(context, R.string.MainExist, Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            }
            else
            {
            	finish();
                // After finish, this ends the whole process, including any download thread that is
                // still running.
                System.exit(0);
            }
            
            returnValue = true;
        }
        else
        {
        	returnValue = super.onKeyDown(keyCode, event);
        }
        
        return returnValue;
    }
}
