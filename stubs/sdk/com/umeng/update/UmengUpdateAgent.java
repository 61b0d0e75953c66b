// Stand-in for the Umeng update SDK (not available here): there is no update server, so no update is ever found.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	//检查新版本：没有新版本，什么也不显示
	public static void update(Context context) {
	}
}
