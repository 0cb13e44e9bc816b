/*
 * Static state shared across the app. Server-sent values live in public static fields until the
 * process ends. Read markers and flags are stored in the "cacheSetting" preferences file, which
 * logout does not clear, and the phone number is read from "userSetting". Server time is tracked
 * by storing the last server timestamp with the elapsed-realtime reading taken when it arrived, so
 * later readings advance without relying on the phone's wall clock. All writes use commit(), which
 * blocks until the data is saved.
 */
package com.zentemex.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ImageView;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zentemex.family.R;
import com.zentemex.utils.Utils;

/**
 * 缓存：登录的手机号、服务器时间、自己的位置、服务器下发的版本设置，以及需要保存的标记
 */
public class CacheManager {
	/** 不随退出登录清除的设置 */
	private static final String CACHE_SETTING = "cacheSetting";

	public static String APK_URL = "";
	public static String POS_APK_URL = "";
	public static int posVersion = 0;
	public static int systemMessageVer = 0;
	public static int helpMessageVer = 0;

	public static DisplayImageOptions touXiangImageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.avatar) // 加载当中显示图片
			.showImageForEmptyUri(R.drawable.avatar)// 没有图片资源时显示图片
			.showImageOnFail(R.drawable.avatar) // 加载失败时显示图片
			.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	/**
	 * 0 means no server time has arrived yet, and getFuWuQiTime then falls back to phone time.
	 */
	private static int serviceTime = 0;
	private static long serviceTimeReceived;
	private static BDLocation myBDLocation;

	private static SharedPreferences getCache(Context context) {
		return context.getSharedPreferences(CACHE_SETTING, Context.MODE_PRIVATE);
	}

	/**
	 * 保存的手机号，没有时为""
	 */
	public static String getPhoneNum(Context context) {
		return context.getSharedPreferences("userSetting", Context.MODE_PRIVATE)
				.getString("phoneNum", "");
	}

	/**
	 * 记下服务器时间(秒)
	 */
	public static void setServiceTime(int nowTime) {
		serviceTime = nowTime;
		// elapsedRealtime is monotonic and not affected by the user changing the clock, so the
		// elapsed time since receipt stays correct.
		serviceTimeReceived = SystemClock.elapsedRealtime();
	}

	/**
	 * 服务器时间(秒)：上次收到的服务器时间加上之后过去的秒数；还没收到时用手机时间
	 */
	public static int getFuWuQiTime() {
		if (serviceTime == 0) {
			return Utils.getNowTime();
		}
		// Example: server time 1000 received 90 s ago gives 1090.
		return serviceTime + (int) ((SystemClock.elapsedRealtime() - serviceTimeReceived) / 1000);
	}

	/**
	 * 多久以前：刚刚、N分钟前、N小时前、N天前
	 */
	public static String getLateTime2(int utcTime) {
		// Integer division truncates: 119 s gives "1分钟前" and 7200 s gives "2小时前". A negative
		// difference, meaning a time ahead of the server clock, gives "刚刚".
		int time = getFuWuQiTime() - utcTime;
		if (time < 60) {
			return "刚刚";
		} else if (time < 3600) {
			return time / 60 + "分钟前";
		} else if (time < 86400) {
			return time / 3600 + "小时前";
		}
		return time / 86400 + "天前";
	}

	public static void setMyBDLocation(BDLocation location) {
		myBDLocation = location;
	}

	public static BDLocation getMyBDLocation() {
		return myBDLocation;
	}

	/**
	 * Requires a non-null location from setMyBDLocation first.
	 */
	public static LatLng getLatLng() {
		return new LatLng(myBDLocation.getLatitude(), myBDLocation.getLongitude());
	}

	/**
	 * 加载位置的地图图片
	 */
	public static void loadingMapImage(BDLocation location, ImageView imageView, boolean b) {
		loadingMapImage(new LatLng(location.getLatitude(), location.getLongitude()), imageView, b);
	}

	/**
	 * Builds a 400x300, zoom-16 static map URL centered on the point, with a marker at the same
	 * point. The point string puts longitude before latitude.
	 */
	public static void loadingMapImage(LatLng latLng, ImageView imageView, Boolean b) {
		String point = latLng.longitude + "," + latLng.latitude;
		String url = "http://api.map.baidu.com/staticimage?center=" + point
				+ "&width=400&height=300&zoom=16&markers=" + point;
		ImageLoader.getInstance().displayImage(url, imageView);
	}

	public static void setReadSystemMessageVer(Context context, int ver) {
		getCache(context).edit().putInt("readSystemMessageVer", ver).commit();
	}

	public static int getReadSystemMessageVer(Context context) {
		return getCache(context).getInt("readSystemMessageVer", 0);
	}

	public static void setReadHelpMessageVer(Context context, int ver) {
		getCache(context).edit().putInt("readHelpMessageVer", ver).commit();
	}

	public static int getReadHelpMessageVer(Context context) {
		return getCache(context).getInt("readHelpMessageVer", 0);
	}

	/**
	 * 帮助页面是否看过
	 */
	public static boolean getIsRead(String url, Context context) {
		// The key is "isRead_" plus the full URL, so reads and writes must use the identical
		// string.
		return getCache(context).getBoolean("isRead_" + url, false);
	}

	public static void setIsRead(String url, Context context) {
		getCache(context).edit().putBoolean("isRead_" + url, true).commit();
	}

	public static boolean isTestForXiaoMi(Context context) {
		return getCache(context).getBoolean("isTestForXiaoMi", false);
	}

	public static void setTestForXiaoMi(Context context, boolean isTest) {
		getCache(context).edit().putBoolean("isTestForXiaoMi", isTest).commit();
	}

	public static void setBaiduId(Context context, String baiduId) {
		getCache(context).edit().putString("baiduId", baiduId).commit();
	}

	/**
	 * 推送的指令是否已经执行过
	 */
	public static boolean getMessageHasDided(Context context, String messageId) {
		// A per-id flag that lets a message delivered both by push and by GetMessageService be
		// acted on only once.
		return getCache(context).getBoolean("messageHasDided_" + messageId, false);
	}

	public static void setMessageHasDided(Context context, String messageId) {
		getCache(context).edit().putBoolean("messageHasDided_" + messageId, true).commit();
	}

	/**
	 * 启动百度推送，api key 取自 AndroidManifest.xml 的 meta-data "api_key"
	 */
	public static void startPushService(Context context) {
		// If the meta-data lookup throws, the error is only logged and startWork still runs, with
		// a null key.
		String apiKey = null;
		try {
			apiKey = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("api_key");
		} catch (Exception e) {
			Log.e("startPushService", e.toString());
		}
		PushManager.startWork(context, PushConstants.LOGIN_TYPE_API_KEY, apiKey);
	}
}
