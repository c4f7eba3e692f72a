// Stand-in for the map SDK (no renderer or web service here): keeps what it is given.
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}
