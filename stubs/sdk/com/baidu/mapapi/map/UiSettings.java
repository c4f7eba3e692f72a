// Stand-in for the map SDK (no renderer or web service here): no gestures here, so a setting keeps nothing.
package com.baidu.mapapi.map;

public class UiSettings {
	UiSettings() {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
	}
}
