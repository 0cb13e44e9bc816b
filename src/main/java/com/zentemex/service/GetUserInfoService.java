/*
 * Fetches user data from the server on a new background thread per request and reports back
 * through the caller's Handler. Each public entry point stores the phone number and handler in the
 * shared fields and then starts one of three Runnables, which read those fields when they run, so
 * a later call overwrites what an earlier one stored. The Runnables answer with what 0 and a
 * payload, or 1 when the server's status is non-zero. On an exception, myUserRunnable answers 2
 * and the other two answer 1.
 */
package com.zentemex.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zentemex.po.UserPO;
import com.zentemex.utils.CustomerHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取用户信息
 */
public class GetUserInfoService {
	private Handler handler;
	/**
	 * Holds one number, or for getData a comma-separated list, and is placed straight into the
	 * request query without encoding.
	 */
	private String phoneNum;

	/**
	 * 我的信息：0 的obj为用户信息JSONObject，1 服务器返回失败，2 网络异常
	 */
	public void getMyUserData(String phoneNum, Context context, Handler handler) {
		this.phoneNum = phoneNum;
		this.handler = handler;
		new Thread(myUserRunnable).start();
	}

	/**
	 * 多个手机号(逗号分隔)的用户信息：0 的obj为List<UserPO>
	 */
	public void getData(String phoneNums, Context context, Handler handler) {
		this.phoneNum = phoneNums;
		this.handler = handler;
		new Thread(usersRunnable).start();
	}

	/**
	 * 我剩余的次数：0 的obj为Integer
	 */
	public void getMyTimesNum(String phoneNum, Handler handler) {
		this.phoneNum = phoneNum;
		this.handler = handler;
		new Thread(timesNumRunnable).start();
	}

	/**
	 * 家人的信息：同getMyUserData，0 的obj为JSONObject
	 */
	public void getFamilyInfo(String phoneNum, Handler handler) {
		this.phoneNum = phoneNum;
		this.handler = handler;
		// Shares myUserRunnable with getMyUserData, so its replies carry the same codes and the
		// whole reply object.
		new Thread(myUserRunnable).start();
	}

	/**
	 * 取用户信息，返回里有服务器时间就记下
	 */
	private JSONObject getUserInfo() throws Exception {
		// nowTime is stored whenever the reply has it, before status is checked, so even a refused
		// request updates the time kept by CacheManager.
		String result = CustomerHttpClient.get("http://api.example/jsp"
				+ "/pos/getUserInfo.jsp?phoneNum=" + phoneNum);
		JSONObject ret = new JSONObject(result);
		if (ret.has("nowTime")) {
			CacheManager.setServiceTime(ret.getInt("nowTime"));
		}
		return ret;
	}

	/**
	 * Wraps obj in a Message with the given what; only success replies use it, while failures go
	 * out as empty messages.
	 */
	private void send(int what, Object obj) {
		Message message = new Message();
		message.what = what;
		message.obj = obj;
		handler.sendMessage(message);
	}

	private Runnable myUserRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				JSONObject ret = getUserInfo();
				if (ret.getInt("status") == 0) {
					send(0, ret);
				} else {
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				Log.e("getUserInfo", e.toString());
				// Network, parse and missing-status errors all land here as code 2; the other
				// Runnables fold the same errors into 1, so their callers cannot tell a failure
				// from a refusal.
				handler.sendEmptyMessage(2);
			}
		}
	};

	private Runnable timesNumRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				JSONObject ret = getUserInfo();
				if (ret.getInt("status") == 0) {
					// A success reply without timesNum throws JSONException here and ends as code
					// 1 through the catch.
					send(0, Integer.valueOf(ret.getInt("timesNum")));
				} else {
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				Log.e("getMyTimesNum", e.toString());
				handler.sendEmptyMessage(1);
			}
		}
	};

	private Runnable usersRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				String result = CustomerHttpClient.get("http://api.example/jsp"
						+ "/pos/getUsersInfo.jsp?phoneNums=" + phoneNum);
				JSONObject ret = new JSONObject(result);
				if (ret.getInt("status") == 0) {
					// Each array element becomes one UserPO in server order; an empty array gives
					// an empty list, still with code 0.
					JSONArray data = ret.getJSONArray("data");
					List<UserPO> list = new ArrayList<UserPO>();
					for (int i = 0; i < data.length(); i++) {
						list.add(new UserPO(data.getJSONObject(i)));
					}
					send(0, list);
				} else {
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				Log.e("getUsersInfo", e.toString());
				handler.sendEmptyMessage(1);
			}
		}
	};
}
