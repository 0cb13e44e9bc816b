/*
 * Converts the battery broadcast into a percentage, kept in a package-visible static for the
 * upload code. Example: level 45 with scale 50 gives 90.
 */
package com.zentemex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * 记下电量(百分比)，上传位置时一起上传
 */
public class BatteryLevelReceiver extends BroadcastReceiver {
	static int batteryLevel = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// A non-positive scale leaves the previous value and avoids dividing by zero.
		if (scale > 0) {
			batteryLevel = level * 100 / scale;
		}
	}
}
