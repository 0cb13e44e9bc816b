// Stand-in for the Baidu map SDK's Overlay: the base of what BaiduMap.addOverlay puts on the map.
package com.baidu.mapapi.map;

public abstract class Overlay {
}
