/*
 * Static helpers used across the app: a tap guard that keeps one shared last-tap time,
 * empty-string checks, toasts and dialogs, conversion of second-based times to text, phone and
 * email format checks, and queries about installed packages, running services and the network
 * state.
 */
package com.zentemex.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Utils {

	/** 上一次点击的时间，初始值保证第一次点击不会被拦截 */
	private static long lastClickTime = -1000;

	/**
	 * 防快速双击：距上一次调用不到500毫秒时返回true
	 */
	public static boolean isFastDoubleClick() {
		// Uptime counts from boot, so changes to the wall clock do not affect the guard.
		long time = SystemClock.uptimeMillis();
		long timeD = time - lastClickTime;
		// The time is stored even when the call is rejected, so taps that keep coming 300 ms apart
		// are all rejected: calls at 2000 and 2300 give timeD 300 and true. The initial -1000
		// makes the first timeD at least 1000, so the first tap passes.
		lastClickTime = time;
		return 0 < timeD && timeD < 500;
	}

	/**
	 * null、空字符串以及json里的"null"都当作空
	 */
	public static boolean isNULL(String str) {
		return str == null || str.length() == 0 || "null".equals(str);
	}

	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void show(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showAlertDialog(String title, String message, Context context) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).show();
	}

	public static void showAlertDialog(String title, int messageId, Context context) {
		showAlertDialog(title, context.getString(messageId), context);
	}

	/**
	 * 秒数转成时间字符串
	 */
	public static String UTCTimeToString(int utcTime) {
		return UTCTimeToString(utcTime, "yyyy-MM-dd HH:mm:ss");
	}

	public static String UTCTimeToString(int utcTime, String format) {
		// Seconds are widened to long before multiplying, since in int any value above 2,147,483
		// would overflow when multiplied by 1000; the text uses the device's default time zone and
		// locale.
		return new SimpleDateFormat(format).format(new Date(utcTime * 1000L));
	}

	public static String getDateStrByCalendar(Calendar calendar) {
		return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	}

	/**
	 * 当前时间(秒)
	 */
	public static int getNowTime() {
		// Whole seconds with the milliseconds truncated, the unit UTCTimeToString expects.
		return (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * 11位手机号，以1开头
	 */
	public static boolean isCellphone(String str) {
		// matches tests the whole string: 13800000001 passes, while 1380000000 (10 digits) or a
		// number with spaces fails.
		return str != null && str.matches("1\\d{10}");
	}

	public static boolean isEmail(String str) {
		return str != null && str.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	public static int getVersionCode(Context context) {
		return getVersionCode(context, context.getPackageName());
	}

	/**
	 * 已安装的包的版本号，未安装时为0
	 */
	public static int getVersionCode(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (NameNotFoundException e) {
			// 0 doubles as not installed, so a package whose versionCode is 0 looks the same as a
			// missing one.
			return 0;
		}
	}

	public static boolean isExistPackage(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the class name is compared, so a service of that name from any package counts.
		List<RunningServiceInfo> list = activityManager.getRunningServices(Integer.MAX_VALUE);
		for (RunningServiceInfo info : list) {
			if (className.equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isSystemApplication(Context context, String packageName) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
			// FLAG_SYSTEM marks apps installed on the system image.
			return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 当前网络类型(ConnectivityManager.TYPE_*)，没有网络时为-1
	 */
	public static int getNetType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A network that exists but is not connected also yields -1.
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType();
	}

	/**
	 * 尝试打开移动数据(系统不允许时什么也不做)
	 */
	public static void setMobileNetEnable(Context context) {
		try {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// setMobileDataEnabled is a non-public method reached by reflection; when it is
			// missing or refused, the exception is only logged and nothing else happens.
			Method method = ConnectivityManager.class.getDeclaredMethod(
					"setMobileDataEnabled", boolean.class);
			method.setAccessible(true);
			method.invoke(manager, true);
		} catch (Exception e) {
			Log.e("setMobileNetEnable", e.toString());
		}
	}
}
