// Stand-in for the Baidu map SDK's GeoCoder (Baidu's reverse-geocoding server): answers on the main
// thread, as the SDK does, with an address described from the point itself, e.g.
// "北纬39.915000,东经116.404000附近". destroy() releases the listener: no answer reaches it after that.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.Locale;

public class GeoCoder {
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		LatLng p = option.location;
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult(String.format(Locale.US, "%s%f,%s%f附近",
				p.latitude < 0 ? "南纬" : "北纬", Math.abs(p.latitude), p.longitude < 0 ? "西经" : "东经", Math.abs(p.longitude)));
		result.error = SearchResult.ERRORNO.NO_ERROR;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
