// Stand-in for the Baidu map SDK's initializer: no key check; it keeps the application context
// that BitmapDescriptorFactory decodes resources with.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static Context context;

	public static void initialize(Context ctx) {
		context = ctx.getApplicationContext();
	}
}
