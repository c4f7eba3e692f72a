// Stand-in for the map SDK (no renderer or web service here): keeps what it is given.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker {
	private final BaiduMap map;
	private final LatLng position;
	private final BitmapDescriptor icon;
	private final float rotate;
	private String title;

	// Copies the options: callers reuse one MarkerOptions for several markers.
	Marker(BaiduMap map, MarkerOptions o) {
		this.map = map;
		position = o.position;
		icon = o.icon;
		rotate = o.rotate;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setTitle(String title) {
		this.title = title;
		map.changed();
	}

	public String getTitle() {
		return title;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public float getRotate() {
		return rotate;
	}

	public void remove() {
		map.remove(this);
	}
}
