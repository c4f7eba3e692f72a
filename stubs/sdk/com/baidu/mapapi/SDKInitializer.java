// Stand-in for the map SDK (no renderer or web service here): keeps what it is given.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	private static Context context;

	public static void initialize(Context c) {
		context = c;
	}

	public static Context getContext() {
		return context;
	}
}
