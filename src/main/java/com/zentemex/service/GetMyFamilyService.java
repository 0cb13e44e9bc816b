/*
 * Loads the family list and the pending check list on a worker thread, applies both to the
 * application and then sends 0 on the caller's handler. Any failure sends 1. The updates run
 * through handler.post, so the caller's handler must be bound to the UI thread.
 */
package com.zentemex.service;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zentemex.map.DemoApplication;
import com.zentemex.utils.CustomerHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取我的家人和待验证的请求，更新到application后通知 0，失败 1
 */
public class GetMyFamilyService {
	private Context mContext;
	private Handler handler;
	private DemoApplication application;

	public void getData(Context context, Handler handler, DemoApplication application) {
		this.mContext = context;
		this.handler = handler;
		this.application = application;
		new Thread(runnable).start();
	}

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				final String phoneNum = CacheManager.getPhoneNum(mContext);
				String result = CustomerHttpClient.get("http://api.example/jsp"
						+ "/pos/getMyFamily.jsp?phoneNum=" + phoneNum);
				JSONObject ret = new JSONObject(result);
				if (ret.getInt("status") == 0) {
					// "nowTime" is required here. If it is missing, the exception path sends 1
					// even when the status is 0.
					CacheManager.setServiceTime(ret.getInt("nowTime"));
					final JSONArray data = ret.getJSONArray("data");
					final JSONArray checkData = ret.getJSONArray("checkData");
					// 在界面线程里更新家人列表，再通知界面
					handler.post(new Runnable() {
						@Override
						public void run() {
							application.updateFamilyList(data, phoneNum);
							application.updateCheckList(checkData);
							handler.sendEmptyMessage(0);
						}
					});
				} else {
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				Log.e("getMyFamily", e.toString());
				handler.sendEmptyMessage(1);
			}
		}
	};
}
