/*
 * Returns the Wi-Fi MAC address to identify the device. When the system gives the fixed
 * placeholder, it substitutes a random address that is generated once, then reused from the
 * "UserInfo" preferences.
 */
package com.talneza.molishuwu.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import java.security.SecureRandom;

public class MacUtil {

	//获取设备mac地址（游客登录用），获取不到返回null
	public String getAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The value may be null, which is returned as it is.
		String mac = wifiManager.getConnectionInfo().getMacAddress();
		if("02:00:00:00:00:00".equals(mac)) {//Android 6.0起所有设备都返回这个固定值：改用本机第一次生成并保存的随机地址
			SharedPreferences preferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
			mac = preferences.getString("deviceMac", null);
			if(mac == null) {
				byte[] b = new byte[6];
				new SecureRandom().nextBytes(b);
				// Clears the two low bits and then sets bit 1; for example, a first byte of 0xff
				// becomes 0xfe.
				b[0] = (byte) ((b[0] & 0xfc) | 0x02);//本地管理的单播地址
				mac = String.format("%02x:%02x:%02x:%02x:%02x:%02x", b[0], b[1], b[2], b[3], b[4], b[5]);
				// Saved so every later call on this install returns the same address.
				preferences.edit().putString("deviceMac", mac).commit();
			}
		}
		return mac;
	}
}
