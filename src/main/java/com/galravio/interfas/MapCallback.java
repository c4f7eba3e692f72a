package com.galravio.interfas;

/**
 * Receives a resolved position and its place text.
 */
public interface MapCallback {
	
	/**
	 * 获取到地址回调
	 * @param longiTude
	 * @param latiTude
	 * @param Place
	 */
	public void getMapDate(double longiTude, double latiTude, String Place);
}
