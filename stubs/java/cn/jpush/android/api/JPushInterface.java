// Stand-in for the JPush client (push host): init assigns this install a registration id, kept in
// the stand-in's own preferences so it stays the same across starts; "" before init.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class JPushInterface {
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
		if (getRegistrationID(context).isEmpty()) {
			prefs(context).edit().putString("registration_id", Long.toHexString(new Random().nextLong())).commit();
		}
	}

	public static String getRegistrationID(Context context) {
		return prefs(context).getString("registration_id", "");
	}
}
