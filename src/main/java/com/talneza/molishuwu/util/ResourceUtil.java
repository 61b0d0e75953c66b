package com.talneza.molishuwu.util;

import android.content.Context;

public class ResourceUtil {

	//按名称取资源id，type只用到4 = string
	public int getResourceID(Context context, String name, int type) {
		// Any other type returns 0, the same value getIdentifier gives for a missing name.
		return type == 4 ? context.getResources().getIdentifier(name, "string", context.getPackageName()) : 0;
	}
}
