/*
 * Checks with the server that the stored session cookie is still logged in and, if it is not,
 * tries to log in again with the method recorded in ApplicationAttrs. Check sends a GET to the
 * isLogin endpoint and reads state from the JSON reply, where 0 means the session is live.
 * Otherwise it branches on the login type: account name and password, guest by device MAC, or
 * social login using values saved in the UserInfo preferences. When a relogin reply fails its
 * check, or the login type is -1 or the MAC is null, restartApp closes activities and reopens
 * IndexActivity.
 */
package com.talneza.molishuwu.server;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.activity.IndexActivity;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.MacUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaseService {
	
	public boolean Check(Context context) {
		HttpURLConnection conn;
		// Set to true only when the first reply reports state 0; every relogin branch returns
		// directly instead.
		boolean ret = false;
		try {
			ApplicationAttrs applicationAttrs = ApplicationAttrs.getInstance();
			String urlPath = context.getString(R.string.appIp) + "/data/isLogin";
			URL url = new URL(urlPath);
			conn = (HttpURLConnection) url.openConnection();
			// The cookie header is added only when a session id exists; otherwise the request
			// carries no cookie.
			if(applicationAttrs.getSessionId() != null) {
				conn.setRequestProperty("cookie", applicationAttrs.getSessionId());
			}
			
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("GET");

			StringBuilder sb = new StringBuilder();
			// getInputStream throws on an error status or network failure, which lands in the
			// catch below and yields false.
			BufferedReader responseReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while((line = responseReader.readLine()) != null) {
				sb.append(line);
			}
			responseReader.close();
			
			JSONObject jsonObject = new JSONObject(sb.toString());
			int state = jsonObject.getInt("state");

			if(state == 0) {
				ret = true;
			}
			else {
				// Session expired: log in again the same way the user originally did
				Map<String, Object> map = new HashMap<String, Object>();
				int loginType = applicationAttrs.getLoginType();
				// A login type of -1 leads straight to restartApp with no relogin attempt.
				if (loginType == -1) {
					restartApp(context);
					return false;
				}
				else if (loginType == applicationAttrs.getLoginNormal()) {
					map.put("accountName", applicationAttrs.getUserInfo().getAccountName());
			        map.put("password", applicationAttrs.getUserInfo().getPassword());
					// Relogin goes through MainLoginService.post, and success is judged only by
					// state 0 in its JSON reply.
					String getPassportRlt = new MainLoginService().post(context, "/data/loginByEmailAndUserNameAndPhoneNum", map);
				    JSONObject jsonObjectRlt = new JSONObject(getPassportRlt);
				    if(jsonObjectRlt.getInt("state") == 0) {
			        	return true;
			        }
			        else {
			        	restartApp(context);
			        	return false;
			        }
				}
				else if(loginType == applicationAttrs.getLoginGuset()) {
					MacUtil macUtil = new MacUtil();
			        String mac = macUtil.getAddress(context);
			        if(mac == null) {
	                	restartApp(context);
	                	return false;
	                }
			        map.put("mac", mac);
			        // Guest relogin sends deviceType as an Integer, whereas the social branch
			        // below passes a String.
			        map.put("deviceType", 65);
			        String getPassportRlt = new MainLoginService().post(context, "/data/visitorLogin", map);
				    JSONObject jsonObjectRlt = new JSONObject(getPassportRlt);
				    // JSONObject.getString throws when id is absent, so such a reply reaches the
				    // catch and returns false without restarting the app.
				    if(jsonObjectRlt.getString("id") != null) {
			        	return true;
			        }
			        else {
			        	restartApp(context);
			        	return false;
			        }
				}
				else {
					// Any other login type is handled as a social login; absent preference keys
					// are read as null and put into the map as null.
					SharedPreferences settings = context.getSharedPreferences("UserInfo",0);
					String socialID = settings.getString("socialID", null);
				    String socialNickName = settings.getString("socialNickName", null);
				    String socialPortrait = settings.getString("socialPortrait", null);
					map.put("type", loginType);
			        map.put("socialID", socialID);
			        map.put("deviceType", "63");
			        map.put("nickName", socialNickName);
			        map.put("portrait", socialPortrait);
			        String getPassportRlt = new MainLoginService().post(context, "/data/otherLoginForMoli", map);
				    JSONObject jsonObjectRlt = new JSONObject(getPassportRlt);
			        // Both state 0 and state 1 count as success, provided msg is present.
			        if((jsonObjectRlt.getInt("state") == 0 || jsonObjectRlt.getInt("state") == 1) && jsonObjectRlt.getString("msg") != null) {
			        	return true;
			        }
			        else {
				    	restartApp(context);
						return false;
				    }
				}
			}
		} catch (Exception e) {  
            e.printStackTrace();  
        }
		
		return ret;
	}
	
	/**
	 * Asks ApplicationAttrs to close all activities, then starts IndexActivity from the given
	 * context.
	 */
	private void restartApp(Context context) {
		ApplicationAttrs.getInstance().closeAllActivity();
    	Intent intent = new Intent(context, IndexActivity.class);
        context.startActivity(intent);	
	}
}
