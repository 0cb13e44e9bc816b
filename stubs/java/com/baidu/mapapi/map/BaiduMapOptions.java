// Stand-in for the Baidu map SDK's BaiduMapOptions: the stand-in map draws no zoom buttons or
// scale bar, so the switches are accepted and have nothing to turn off.
package com.baidu.mapapi.map;

public class BaiduMapOptions {
	public BaiduMapOptions zoomControlsEnabled(boolean enabled) {
		return this;
	}

	public BaiduMapOptions scaleControlEnabled(boolean enabled) {
		return this;
	}
}
