/*
 * Loads user profiles from the server and shows their portraits. getMyself parses the server's
 * "msg" field into UserInfo and adds the account name and password saved in the "UserInfo"
 * preferences. It then stores the result in the ApplicationAttrs singleton, where getPortrait
 * later reads it. Portraits of other users are fetched on a background thread and displayed on the
 * main thread through the shared ImageLoader.
 */
package com.talneza.molishuwu.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talneza.molishuwu.R;
import com.talneza.molishuwu.model.UserInfo;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModel;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class UserService {

	//同步获取我的信息，保存到ApplicationAttrs
	public void getMyself(Context context) {
		// Any failure, including a failed login check, is only printed, so the stored user info is
		// left as it was.
		try {
			JSONObject obj = new JSONObject(new MainService().post(context, "/data/appuser/getMyself", null));
			// Only state 0 is treated as success; any other state leaves ApplicationAttrs
			// untouched.
			if(obj.getInt("state") == 0) {
				UserInfo userInfo = new JsonToModel().analyze(obj.getString("msg"), UserInfo.class);
				SharedPreferences preferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
				// The credentials are copied from the preferences written at login, so the stored
				// UserInfo carries them alongside the server data.
				userInfo.setAccountName(preferences.getString("accountName", null));
				userInfo.setPassword(preferences.getString("password", null));
				ApplicationAttrs.getInstance().setUserInfo(userInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//同步获取其他用户信息
	public UserInfo get(Context context, String userID) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("userID", userID);
		// Blocks on the network, so it must run off the main thread, as getPortraitByUserID does.
		JSONObject obj = new JSONObject(new MainService().post(context, "/data/appuser/getUserInfo", map));
		return new JsonToModel().analyze(obj.getString("msg"), UserInfo.class);
	}

	//我的头像
	public void getPortrait(Context context, ImageView imageView) {
		// Needs getMyself to have stored a UserInfo first; after resetApp the stored value is
		// null.
		displayPortrait(context, imageView, ApplicationAttrs.getInstance().getUserInfo().getPortraitUser());
	}

	//其他用户的头像：后台获取信息后在主线程显示
	public void getPortraitByUserID(final Context context, final ImageView imageView, final String userID) {
		// The blocking get runs on its own thread, and views may only be changed on the main
		// thread, so the display step is posted to the main looper.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final UserInfo userInfo = get(context, userID);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							displayPortrait(context, imageView, userInfo.getPortraitUser());
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void displayPortrait(Context context, ImageView imageView, String portraitUser) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The ImageLoader is a process-wide singleton, so it is initialised here with default
		// settings on first use if nothing initialised it earlier.
		if(!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}
		// The portrait value is a path appended to the upload base address from resources, then
		// shown with round avatar options.
		imageLoader.displayImage(context.getString(R.string.appIpUpload) + portraitUser, imageView, new ImageOptions().createRoundAvatarOptions());
	}
}
