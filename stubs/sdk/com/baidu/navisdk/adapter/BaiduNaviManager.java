// Stand-in for the navigation SDK (no navigation engine here): its key check always refuses;
// it keeps the last planned route for the guide screen. Callbacks come on the main thread.
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BaiduNaviManager {
	public interface NaviInitListener {
		void onAuthResult(int status, String msg);

		void initStart();

		void initSuccess();

		void initFailed();
	}

	public interface RoutePlanListener {
		void onJumpToNavigator();

		void onRoutePlanFailed();
	}

	private static final BaiduNaviManager INSTANCE = new BaiduNaviManager();
	// the last planned route, start first
	List<BNRoutePlanNode> route;

	public static BaiduNaviManager getInstance() {
		return INSTANCE;
	}

	public void setNativeLibraryPath(String path) {
	}

	public void init(Activity activity, String sdcardPath, String folder, final NaviInitListener listener,
			BNOuterTTSPlayerCallback ttsCallback) {
		onMain(new Runnable() {
			public void run() {
				listener.onAuthResult(1, "the stand-in has no licence service; key refused");
				listener.initStart();
				listener.initSuccess();
			}
		});
	}

	public boolean launchNavigator(Activity activity, final List<BNRoutePlanNode> nodes, int preference,
			boolean isGPSNav, final RoutePlanListener listener) {
		final boolean ok = nodes != null && nodes.size() >= 2;
		if (ok) {
			route = new ArrayList<BNRoutePlanNode>(nodes);
		}
		onMain(new Runnable() {
			public void run() {
				if (ok) {
					listener.onJumpToNavigator();
				} else {
					listener.onRoutePlanFailed();
				}
			}
		});
		return ok;
	}

	// Runs at once on the main thread, else posts there.
	private static void onMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
