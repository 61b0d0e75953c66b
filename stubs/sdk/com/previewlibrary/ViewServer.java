// Stand-in for Romain Guy's ViewServer bundled with previewlibrary (not available here): a debugging aid, so every call does nothing.
package com.previewlibrary;

import android.app.Activity;
import android.content.Context;

public class ViewServer {
	private static final ViewServer server = new ViewServer();

	public static ViewServer get(Context context) {
		return server;
	}

	public void addWindow(Activity activity) {
	}

	public void setFocusedWindow(Activity activity) {
	}

	public void removeWindow(Activity activity) {
	}
}
