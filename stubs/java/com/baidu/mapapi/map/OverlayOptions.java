// Stand-in for the Baidu map SDK's OverlayOptions: a description from which the map builds an Overlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
	abstract Overlay build();
}
