// Stand-in for the map SDK (no renderer or web service here): nothing is drawn, so a status change keeps nothing.
package com.baidu.mapapi.map;

public class MapStatusUpdate {
}
