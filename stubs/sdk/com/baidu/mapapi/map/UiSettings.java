// Stand-in for the map SDK (no renderer or web service here): keeps what it is given.
package com.baidu.mapapi.map;

public class UiSettings {
	private boolean rotateGestures = true;

	UiSettings() {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
	}

	public boolean isRotateGesturesEnabled() {
		return rotateGestures;
	}
}
