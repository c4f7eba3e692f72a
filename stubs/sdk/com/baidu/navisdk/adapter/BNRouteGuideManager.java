// Stand-in for the navigation SDK's guide screen: a plain text view showing the route's end node.
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public class BNRouteGuideManager {
	public interface OnNavigationListener {
		void onNaviGuideEnd();

		void notifyOtherAction(int actionType, int arg1, int arg2, Object obj);
	}

	private static final BNRouteGuideManager INSTANCE = new BNRouteGuideManager();
	private BNRoutePlanNode endNode;
	private boolean guiding;
	private TextView view;

	public static BNRouteGuideManager getInstance() {
		return INSTANCE;
	}

	public View onCreate(Activity activity, OnNavigationListener listener) {
		List<BNRoutePlanNode> route = BaiduNaviManager.getInstance().route;
		endNode = route == null ? null : route.get(route.size() - 1);
		guiding = endNode != null;
		view = new TextView(activity);
		show();
		return view;
	}

	public void resetEndNodeInNavi(BNRoutePlanNode node) {
		endNode = node;
		show();
	}

	public void forceQuitNaviWithoutDialog() {
		guiding = false;
		show();
	}

	private void show() {
		if (view != null) {
			view.setText(!guiding || endNode == null ? "Guidance ended"
					: String.format(Locale.US, "Destination %s lat %.5f, lon %.5f", endNode.getName(),
							endNode.getLatitude(), endNode.getLongitude()));
		}
	}

	public BNRoutePlanNode getEndNode() {
		return endNode;
	}

	public void showCustomizedLayer(boolean show) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
		view = null;
	}

	public void onBackPressed(boolean fromUser) {
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}
}
