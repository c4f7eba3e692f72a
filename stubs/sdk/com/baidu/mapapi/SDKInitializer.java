// Stand-in for the map SDK (no renderer or web service here): nothing to initialize.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static void initialize(Context c) {
	}
}
