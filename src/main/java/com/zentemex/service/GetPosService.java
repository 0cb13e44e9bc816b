/*
 * Two request modes store their arguments in instance fields and then start a worker thread.
 * Results come back on the caller's handler as 0 with data, 2 when there is no position, or 1 on
 * failure. Because the worker reads those fields, a second get on the same instance should start
 * only after the first has reported.
 */
package com.zentemex.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zentemex.po.PosPO;
import com.zentemex.utils.CustomerHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取位置：0 有位置，2 没有位置，1 失败
 */
public class GetPosService {
	private Handler handler;
	private String phoneNum;
	private int posTime;

	/**
	 * 获取这些手机号(逗号分隔)最新的位置，0 的obj为List<PosPO>
	 */
	public void get(Handler handler, String phoneNums) {
		this.handler = handler;
		this.phoneNum = phoneNums;
		new Thread(listRunnable).start();
	}

	/**
	 * 获取某个手机号在posTime上传的位置，0 的obj为PosPO
	 */
	public void get(Handler handler, String phoneNum, int posTime) {
		this.handler = handler;
		this.phoneNum = phoneNum;
		this.posTime = posTime;
		new Thread(oneRunnable).start();
	}

	private Runnable listRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				String result = CustomerHttpClient.get("http://api.example/jsp"
						+ "/pos/getPos.jsp?phoneNums=" + phoneNum);
				JSONObject ret = new JSONObject(result);
				int status = ret.getInt("status");
				if (status == 0) {
					// "nowTime" is optional in this response. When present, it refreshes the
					// server clock used by CacheManager.getLateTime2.
					if (ret.has("nowTime")) {
						CacheManager.setServiceTime(ret.getInt("nowTime"));
					}
					JSONArray data = ret.getJSONArray("data");
					List<PosPO> list = new ArrayList<PosPO>();
					// Builds one PosPO per array item. A single bad item throws and turns the
					// whole result into 1.
					for (int i = 0; i < data.length(); i++) {
						list.add(new PosPO(data.getJSONObject(i)));
					}
					Message message = new Message();
					message.what = 0;
					message.obj = list;
					handler.sendMessage(message);
				} else if (status == 2) {
					handler.sendEmptyMessage(2);
				} else {
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				Log.e("getPos", e.toString());
				handler.sendEmptyMessage(1);
			}
		}
	};

	private Runnable oneRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				String result = CustomerHttpClient.get("http://api.example/jsp"
						+ "/pos/getPos.jsp?phoneNum=" + phoneNum + "&posTime=" + posTime);
				JSONObject ret = new JSONObject(result);
				int status = ret.getInt("status");
				// Status 0 with an empty array and status 2 both report 2. Any other status
				// reports 1. Only the first array element is used.
				JSONArray data = status == 0 ? ret.getJSONArray("data") : null;
				if (data != null && data.length() > 0) {
					Message message = new Message();
					message.what = 0;
					message.obj = new PosPO(phoneNum, data.getJSONObject(0));
					handler.sendMessage(message);
				} else if (status == 0 || status == 2) {
					handler.sendEmptyMessage(2);
				} else {
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				Log.e("getPos", e.toString());
				handler.sendEmptyMessage(1);
			}
		}
	};
}
