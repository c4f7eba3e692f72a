// Stand-in for the map SDK (no renderer or web service here): keeps what it is given.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);

		boolean onMapPoiClick(MapPoi mapPoi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	private InfoWindow infoWindow;
	private boolean traffic;
	private OnMarkerClickListener markerClickListener;

	BaiduMap(MapView view) {
		this.view = view;
	}

	// A MarkerOptions gives a Marker, a PolylineOptions gives the kept copy of the line.
	public Object addOverlay(OverlayOptions options) {
		Object overlay = null;
		if (options instanceof MarkerOptions) {
			Marker marker = new Marker(this, (MarkerOptions) options);
			markers.add(marker);
			overlay = marker;
		} else if (options instanceof PolylineOptions) {
			PolylineOptions o = (PolylineOptions) options;
			PolylineOptions line = new PolylineOptions().width(o.getWidth()).color(o.getColor()).points(o.getPoints());
			polylines.add(line);
			overlay = line;
		}
		changed();
		return overlay;
	}

	void remove(Marker marker) {
		markers.remove(marker);
		changed();
	}

	void changed() {
		view.invalidate();
	}

	public void clear() {
		markers.clear();
		polylines.clear();
		infoWindow = null;
		changed();
	}

	public void showInfoWindow(InfoWindow infoWindow) {
		this.infoWindow = infoWindow;
		changed();
	}

	public void animateMapStatus(MapStatusUpdate update) {
	}

	public void setTrafficEnabled(boolean enabled) {
		traffic = enabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public List<PolylineOptions> getPolylines() {
		return new ArrayList<PolylineOptions>(polylines);
	}

	public InfoWindow getInfoWindow() {
		return infoWindow;
	}

	public boolean isTrafficEnabled() {
		return traffic;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return markerClickListener;
	}
}
