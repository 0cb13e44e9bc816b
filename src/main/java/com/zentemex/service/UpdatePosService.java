/*
 * Sends the device's own location to the server on a background thread and reports the result
 * through the caller's Handler. update builds the full request url into a field at call time, so
 * the coordinates and battery level are those of that moment, and the Runnable only fetches it and
 * answers 0 with utcTime or 1.
 */
package com.zentemex.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.zentemex.utils.CustomerHttpClient;

import org.json.JSONObject;

/**
 * 上传自己的位置(百度坐标，provider 0)：0 的obj为服务器记下的位置时间utcTime，1 失败
 */
public class UpdatePosService {
	private Handler handler;
	private String url;

	/**
	 * Coordinates are multiplied by 1,000,000 and rounded, e.g. latitude 39.9151234 becomes
	 * 39915123; radius is rounded to a whole number, and batteryLevel is read from
	 * BatteryLevelReceiver's static field at this call.
	 */
	public void update(BDLocation location, Handler handler, String phoneNum) {
		this.handler = handler;
		// 经纬度以百万分之一度的整数上传
		url = "http://api.example/jsp/pos/updatePos.jsp?phoneNum=" + phoneNum
				+ "&lat=" + Math.round(location.getLatitude() * 1000000)
				+ "&lng=" + Math.round(location.getLongitude() * 1000000)
				+ "&radius=" + Math.round(location.getRadius())
				+ "&provider=0&batteryLevel=" + BatteryLevelReceiver.batteryLevel;
		new Thread(runnable).start();
	}

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				JSONObject ret = new JSONObject(CustomerHttpClient.get(url));
				if (ret.getInt("status") == 0) {
					// Unlike getUserInfo, nowTime is recorded here only on a successful reply.
					if (ret.has("nowTime")) {
						CacheManager.setServiceTime(ret.getInt("nowTime"));
					}
					Message message = new Message();
					message.what = 0;
					message.obj = Integer.valueOf(ret.getInt("utcTime"));
					handler.sendMessage(message);
				} else {
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				Log.e("updatePos", e.toString());
				handler.sendEmptyMessage(1);
			}
		}
	};
}
