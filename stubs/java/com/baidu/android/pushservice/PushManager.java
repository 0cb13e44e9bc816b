// Stand-in for the Baidu push SDK's PushManager (the push service on the phone): startWork binds
// this install and answers the app with the bind broadcast (action ...pushservice.action.RECEIVE,
// method_bind, error 0, user_id kept in the stand-in's own preferences so it stays the same per
// install). Delivering pushes to the app is done by the host, with action ...action.MESSAGE.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Random;

public class PushManager {
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("baidu_pushservice", Context.MODE_PRIVATE);
	}

	public static void startWork(Context context, int loginType, String apiKey) {
		SharedPreferences prefs = prefs(context);
		String userId = prefs.getString("user_id", null);
		if (userId == null) {
			userId = String.valueOf(new Random().nextLong() >>> 1);
		}
		prefs.edit().putString("user_id", userId).putBoolean("enabled", true).commit();
		Intent intent = new Intent("com.baidu.android.pushservice.action.RECEIVE");
		intent.setPackage(context.getPackageName());
		intent.putExtra("method", "method_bind");
		intent.putExtra("error_msg", 0);
		intent.putExtra("content", ("{\"response_params\":{\"user_id\":\"" + userId + "\"}}").getBytes(StandardCharsets.UTF_8));
		context.sendBroadcast(intent);
	}

	public static boolean isPushEnabled(Context context) {
		return prefs(context).getBoolean("enabled", false);
	}

	public static void resumeWork(Context context) {
		prefs(context).edit().putBoolean("enabled", true).commit();
	}
}
