// Stand-in for the Baidu map SDK's BaiduMap (a renderer): keeps the overlays, map type, camera
// status, my-location data, the one shown InfoWindow and the click listeners.
// Host input/output for tests (not in the SDK): getOverlays(), getInfoWindow(),
// getMyLocationData() read what the map shows; clickMarker(Marker), clickInfoWindow() and
// clickMap(LatLng) deliver a user's tap to the listeners as the renderer would.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private int mapType = MAP_TYPE_NORMAL;
	// Until moved, the camera looks at the centre of Beijing from zoom 12.
	private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12f);
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private InfoWindow infoWindow;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}

	public MapStatus getMapStatus() {
		return status;
	}

	/**
	 * Moves the camera at once, so getMapStatus() returns the new centre and zoom straight away,
	 * while the SDK animates the move over time.
	 */
	public void animateMapStatus(MapStatusUpdate update) {
		status = update.apply(status);
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.build();
		overlays.add(overlay);
		return overlay;
	}

	/** Removes every overlay and the InfoWindow, as the SDK's clear() does. */
	public void clear() {
		overlays.clear();
		infoWindow = null;
	}

	public void showInfoWindow(InfoWindow window) {
		infoWindow = window;
	}

	public void hideInfoWindow() {
		infoWindow = null;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	// ---- host input/output for tests ----

	public List<Overlay> getOverlays() {
		return Collections.unmodifiableList(overlays);
	}

	public InfoWindow getInfoWindow() {
		return infoWindow;
	}

	/** The my-location dot as shown: null while the location layer is off or has no data. */
	public MyLocationData getMyLocationData() {
		return myLocationEnabled ? myLocationData : null;
	}

	public boolean clickMarker(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

	public void clickInfoWindow() {
		if (infoWindow != null && infoWindow.listener != null) {
			infoWindow.listener.onInfoWindowClick();
		}
	}

	public void clickMap(LatLng point) {
		if (mapClickListener != null) {
			mapClickListener.onMapClick(point);
		}
	}
}
