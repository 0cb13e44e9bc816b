/*
 * Caches the application object and reports every resume and pause to Baidu Mobile Stats.
 * Subclasses that override onResume or onPause must call super to keep page time reported.
 */
package com.zentemex.family;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.mobstat.StatService;
import com.zentemex.map.DemoApplication;

/**
 * 统计页面的基类：页面的显示和离开报给百度统计
 */
public class TongjiActivity extends Activity {

	protected DemoApplication mApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (DemoApplication) getApplication();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
