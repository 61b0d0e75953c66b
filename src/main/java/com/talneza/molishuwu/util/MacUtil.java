package com.talneza.molishuwu.util;

import android.content.Context;
import android.net.wifi.WifiManager;

public class MacUtil {

	//获取设备mac地址（游客登录用），获取不到返回null
	public String getAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo().getMacAddress();
	}
}
