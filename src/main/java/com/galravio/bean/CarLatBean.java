/*
 * Carries one vehicle's map point as six plain strings with getters and setters. Nothing is
 * parsed, checked or defaulted here, so each field stays null until set, and readers convert the
 * coordinates and status themselves.
 */
package com.galravio.bean;

/**
 * 车辆位置：一辆车在地图上的点。各字段保持服务器发来的原文（如经纬度为 "label=value" 形式）。
 */
public class CarLatBean {

	private String id;// 车辆ID

	private String longitude;// 经度

	private String latitude;// 纬度

	private String direction;// 方向

	private String onLine;// 车辆状态

	private String carNumber;// 车牌号

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getOnLine() {
		return onLine;
	}

	public void setOnLine(String onLine) {
		this.onLine = onLine;
	}

	public String getCarNumber() {
		return carNumber;
	}

	public void setCarNumber(String carNumber) {
		this.carNumber = carNumber;
	}
}
