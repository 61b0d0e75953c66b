/*
 * Holds process-wide app state in one lazily created singleton: the login type, session id and
 * current UserInfo, plus the activities to finish together. The three login fields are volatile
 * because login threads write them while the UI reads them. The activity list is guarded by the
 * instance lock.
 */
package com.talneza.molishuwu.util;

import android.app.Activity;

import com.talneza.molishuwu.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class ApplicationAttrs {

	private static ApplicationAttrs instance;

	private List<Activity> activityList = new ArrayList<Activity>();
	private volatile int loginType = -1;//-1 未登录
	private volatile String sessionId;
	private volatile UserInfo userInfo;

	private ApplicationAttrs() {
	}

	/**
	 * Synchronized on the class, so two threads calling it at the same time cannot create two
	 * instances.
	 */
	public static synchronized ApplicationAttrs getInstance() {
		if(instance == null) {
			instance = new ApplicationAttrs();
		}
		return instance;
	}

	//将activity加入到list中
	public synchronized void addActivity(Activity activity) {
		activityList.add(activity);
	}

	//关闭所有activity
	public synchronized void closeAllActivity() {
		for(Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}

	//退出登录：清空登录信息并关闭所有activity
	public void resetApp() {
		sessionId = null;
		userInfo = null;
		loginType = -1;
		closeAllActivity();
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	/**
	 * These getters return the fixed login type codes 0 to 3 that are passed to setLoginType; -1
	 * is the logged-out value restored by resetApp.
	 */
	public int getLoginNormal() {
		return 0;
	}

	public int getLoginGuset() {
		return 1;
	}

	public int getLoginQQ() {
		return 2;
	}

	public int getLoginWeixin() {
		return 3;
	}
}
