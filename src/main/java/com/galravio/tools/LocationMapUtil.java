/*
 * Gets one position for the phone and turns it into an address. The constructor uses the first
 * last-known fix, trying GPS before network. With none, it subscribes both providers, and the
 * first onLocationChanged supplies the fix. found starts a reverse geocode, and answer calls the
 * MapCallback once, whether the geocode returns a result or fails to start.
 */
package com.galravio.tools;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.galravio.interfas.MapCallback;

/**
 * 功能描述：手机定位。先取 GPS/网络的最后位置，没有就请求一次定位，
 * 再用地图SDK的反地理编码得到地址，最后回调一次 MapCallback.getMapDate
 */
public class LocationMapUtil implements LocationListener, OnGetGeoCoderResultListener {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER };

	private MapCallback callback;
	private LocationManager manager;
	private GeoCoder geoCoder = null;
	private Location location = null;
	private boolean answered = false;

	public LocationMapUtil(Context context, MapCallback callback) {
		this.callback = callback;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : PROVIDERS) {
			try {
				// A provider that is missing or not permitted throws; it is skipped and the next
				// one is tried.
				Location last = manager.getLastKnownLocation(provider);
				if (last != null) {
					found(last);
					return;
				}
			} catch (Exception e) {
			}
		}
		// 没有最后位置：等待第一次定位（回调在主线程）
		for (String provider : PROVIDERS) {
			try {
				// Zero time and distance make the first fix arrive as soon as possible. Passing
				// the main looper means the calling thread needs no Looper of its own.
				manager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Removes this listener from both providers at once, so later fixes stop.
		manager.removeUpdates(this);
		found(location);
	}

	// 低于 API 30 的系统上这三个方法是抽象的
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * 取到位置后反地理编码，只处理第一次
	 */
	private void found(Location location) {
		// A second fix, such as one from the other provider before removal, is ignored.
		if (this.location != null) {
			return;
		}
		this.location = location;
		geoCoder = GeoCoder.newInstance();
		geoCoder.setOnGetGeoCodeResultListener(this);
		// reverseGeoCode returns false when the search cannot be sent; the callback then gets an
		// empty address at once.
		if (!geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(
				location.getLatitude(), location.getLongitude())))) {
			answer(null);
		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		answer(result == null ? null : result.getAddress());
	}

	private void answer(String address) {
		if (answered) {
			return;
		}
		answered = true;
		geoCoder.destroy();
		// Longitude comes before latitude, and a missing address is passed as "".
		callback.getMapDate(location.getLongitude(), location.getLatitude(),
				address == null ? "" : address);
	}
}
