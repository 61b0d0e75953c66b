/*
 * Launch screen that first requests whichever of the storage and audio permissions are not yet
 * granted, then tries to sign in again silently from the login type saved in the "UserInfo"
 * preferences. doNext runs only after every requested permission is granted. It picks one of three
 * routes: normal account and password, guest by device MAC address, or a social login from the
 * saved id, nickname and portrait. On success it loads the user's own profile, records the login
 * type and opens MainActivity. Otherwise it opens WelcomeActivity, whether because nothing was
 * saved, data is missing, the server refused or an exception was thrown. Either way the loading
 * dialog closes and this activity finishes.
 */
package com.talneza.molishuwu.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.server.MainLoginService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.MacUtil;
import com.talneza.molishuwu.weidgets.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class IndexActivity extends BaseActivity
{
	private Activity context;
	private LoadingDialog dialog;
	
	/**
	 * This request code is used for every permission request made here, both the first one and the
	 * retries.
	 */
	private final int myRequestCode = 1;
	/**
	 * Holds the permissions still not granted. onCreate fills it, granted entries are removed as
	 * results arrive, and the retry button requests whatever is left.
	 */
	private List<String> permissionList = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index);
		
		context = this;
		dialog = new LoadingDialog(context, false, null);
		
		List<String> permissionTempList = new ArrayList<>();
		permissionTempList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		permissionTempList.add(Manifest.permission.RECORD_AUDIO);
		for(String permission : permissionTempList)
		{
			if(ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
			{
				permissionList.add(permission);
			}
		}
		// For example, with storage granted and audio not, only RECORD_AUDIO is requested; with
		// both granted, the permission dialog is skipped and doNext runs at once.
		if(permissionList.size() > 0)
		{
			ActivityCompat.requestPermissions(context, permissionList.toArray(new String[permissionList.size()]), myRequestCode);
		}
		else
		{
			doNext();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Android delivers empty arrays when the request is interrupted, so the method returns
		// without a dialog and without doNext, and the screen waits.
		if(permissions.length == 0 || grantResults.length == 0)
		{
			return;
		}
		// Results are checked in order, and the first denial shows a dialog and returns. Entries
		// after it stay in permissionList, and doNext is not reached.
		for(int i=0; i<grantResults.length; i++)
		{
			if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
			{
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setCancelable(false);
				alertDialog.show();
				Window window = alertDialog.getWindow();
				window.setContentView(R.layout.alert_dialog_warn);
				TextView titleText = (TextView) window.findViewById(R.id.titleText);
				TextView warnText = (TextView) window.findViewById(R.id.warnText);
				Button okBtn = (Button) window.findViewById(R.id.okBtn);
				titleText.setText(R.string.alertTitle);
				// A true result means the user denied the permission but may be asked again, so OK
				// re-requests it. A false result after a denial means it can no longer be
				// requested, so the only option offered is to quit.
				if(ActivityCompat.shouldShowRequestPermissionRationale(context, permissions[i]))
				{
					warnText.setText(R.string.alertNoPermissionNormal);
					okBtn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							alertDialog.dismiss();
							// The retry uses the same request code, so its answer comes back
							// through this method.
							ActivityCompat.requestPermissions(context, permissionList.toArray(new String[permissionList.size()]), myRequestCode);
						}
					});
				}
				else
				{
					// The layout width is widened to fit the longer "never" message.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)warnText.getLayoutParams();
					params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
					warnText.setLayoutParams(params);
					warnText.setText(R.string.alertNoPermissionNever);
					warnText.setLineSpacing(0, 1.3f);
					okBtn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							alertDialog.dismiss();
							finish();
							// Ends the whole process, not just this activity, so the app cannot
							// continue without the permission.
							System.exit(0);
						}
					});
				}
				return;
			}
			else
			{
				// This removes by value through List.remove(Object), leaving only the entries
				// still pending.
				permissionList.remove(permissions[i]);
			}
		}
		doNext();
	}
	
	private void doNext()
	{
		// The dialog is shown on the main thread before the worker starts, and every exit from the
		// worker dismisses it.
		dialog.show();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					SharedPreferences preferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
					// -1 is the default when no login has been saved, and it goes straight to
					// WelcomeActivity.
					int loginType = preferences.getInt("loginType", -1);
					if(loginType != -1)
					{
						Map<String, Object> requestMap = new HashMap<String, Object>();
						// Types are compared with the values held by ApplicationAttrs, and any
						// saved type that is neither normal nor guest is treated as a social
						// login.
						if(loginType == ApplicationAttrs.getInstance().getLoginNormal())//email userphone
						{
							String accountName = preferences.getString("accountName", null);
							String password = preferences.getString("password", null);
							if(accountName != null && password != null)
							{
								requestMap.put("accountName", accountName);
								requestMap.put("password", password);
								String responseStr = new MainLoginService().post(context, "/data/loginByEmailAndUserNameAndPhoneNum", requestMap);
								JSONObject obj = new JSONObject(responseStr);
								if(obj.getInt("state") == 0)
								{
									SharedPreferences.Editor editor = preferences.edit();
									editor.putString("accountName", accountName);
									editor.commit();
									// The user's own profile is fetched on this worker thread
									// before MainActivity is started.
									new UserService().getMyself(context);
									ApplicationAttrs.getInstance().setLoginType(ApplicationAttrs.getInstance().getLoginNormal());
									startActivity(new Intent(context, MainActivity.class));
									// close it before finish(), or its window leaks (Dialog.dismiss is safe off the main thread)
									dialog.dismiss();
									finish();
									return;
								}
							}
						}
						else if(loginType == ApplicationAttrs.getInstance().getLoginGuset())//guest
						{
							// A null MAC address skips the guest request and ends on
							// WelcomeActivity.
							String mac = new MacUtil().getAddress(context);
							if(mac != null)
							{
								requestMap.put("mac", mac);
								requestMap.put("deviceType", 65);
								String responseStr = new MainLoginService().post(context, "/data/visitorLogin", requestMap);
								JSONObject obj = new JSONObject(responseStr);
								// If "id" is missing, getString throws, and the catch leads to
								// WelcomeActivity.
								if(obj.getString("id") != null)
								{
									new UserService().getMyself(context);
									ApplicationAttrs.getInstance().setLoginType(ApplicationAttrs.getInstance().getLoginGuset());
									startActivity(new Intent(context, MainActivity.class));
									dialog.dismiss();
									finish();
									return;
								}
							}
						}
						else//weixin qq
						{
							String socialID = preferences.getString("socialID", null);
							String socialNickName = preferences.getString("socialNickName", null);
							String socialPortrait = preferences.getString("socialPortrait", null);
							requestMap.put("type", loginType);
							requestMap.put("socialID", socialID);
							requestMap.put("deviceType", "63");
							requestMap.put("nickName", socialNickName);
							requestMap.put("portrait", socialPortrait);
							String responseStr = new MainLoginService().post(context, "/data/otherLoginForMoli", requestMap);
							JSONObject obj = new JSONObject(responseStr);
							// State 0 or 1 counts as success only when "msg" is present. A missing
							// key throws, and that also ends on WelcomeActivity.
							if((obj.getInt("state") == 0 || obj.getInt("state") == 1) && obj.getString("msg") != null)
							{
								new UserService().getMyself(context);
								ApplicationAttrs.getInstance().setLoginType(loginType);
								startActivity(new Intent(context, MainActivity.class));
								dialog.dismiss();
								finish();
								return;
							}
						}
					}
				}
				catch(Exception e)
				{
					// Network and JSON errors are logged here and then fall through to the
					// WelcomeActivity path below.
					e.printStackTrace();
				}
				// Reached whenever no route returned early: nothing saved, saved data missing, a
				// refused login or an exception.
				startActivity(new Intent(context, WelcomeActivity.class));
				dialog.dismiss();
				finish();
			}
		}).start();
	}
}
