/*
 * Holds one reported location for a phone number, parsed from JSON: latitude and longitude as
 * integers in millionths of a degree, plus accuracy radius, time, provider and battery level.
 * getLatlng turns the integers into a map LatLng. When provider is nonzero, it also converts them
 * from common coordinates to the map SDK's system.
 */
package com.zentemex.po;

import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import org.json.JSONObject;

public class PosPO {

	public PosPO() {

	}

	/**
	 * Takes the phone number from the caller instead of from the JSON; the other keys parse as in
	 * the one-argument constructor.
	 */
	public PosPO(String phoneNum, JSONObject object) {
		if (object != null) {
			try {
				this.phoneNum = phoneNum;
				if (object.has("lat")) {
					this.lat = object.getInt("lat");
				}
				if (object.has("lng")) {
					this.lng = object.getInt("lng");
				}
				if (object.has("radius")) {
					this.radius = object.getInt("radius");
				}
				if (object.has("utcTime")) {
					this.utcTime = object.getInt("utcTime");
				}
				if (object.has("provider")) {
					this.provider = object.getInt("provider");
				}
				if (object.has("batteryLevel")) {
					this.batteryLevel = object.getInt("batteryLevel");
				}
			} catch (Exception e) {
				Log.e("PosPO", "\u5f02\u5e38");
			}
		}
	}

	public PosPO(JSONObject object) {
		if (object != null) {
			try {
				if (object.has("phoneNum")) {
					this.phoneNum = object.getString("phoneNum");
				}
				if (object.has("lat")) {
					this.lat = object.getInt("lat");
				}
				if (object.has("lng")) {
					this.lng = object.getInt("lng");
				}
				if (object.has("radius")) {
					this.radius = object.getInt("radius");
				}
				if (object.has("utcTime")) {
					this.utcTime = object.getInt("utcTime");
				}
				if (object.has("provider")) {
					this.provider = object.getInt("provider");
				}
				if (object.has("batteryLevel")) {
					this.batteryLevel = object.getInt("batteryLevel");
				}
			} catch (Exception e) {
				Log.e("PosPO", "\u5f02\u5e38");
			}
		}
	}

	/**
	 * For example, lat 39912345 becomes 39.912345; dividing by 1000000.0 keeps the value in
	 * floating point. Provider 0 returns the value unconverted.
	 */
	public LatLng getLatlng() {
		LatLng latLng = new LatLng(lat / 1000000.0, lng / 1000000.0);
		if (provider != 0) {
			CoordinateConverter converter = new CoordinateConverter();
			converter.coord(latLng);
			converter.from(CoordinateConverter.CoordType.COMMON);
			latLng = converter.convert();
		}
		return latLng;
	}

	public String phoneNum;

	private int lat;
	private int lng;
	public int radius;
	/**
	 * Stays 0 until set; DemoApplication.updatePos compares this value to keep the newest report.
	 */
	public int utcTime = 0;
	public int provider = 0;
	public int batteryLevel = 0;

	public void setLat(int lat) {
		this.lat = lat;
	}

	public void setLng(int lng) {
		this.lng = lng;
	}

}
