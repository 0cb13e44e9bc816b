/*
 * Caches the application object as DemoApplication in onCreate for subclasses. Unlike
 * BaseActivity, it has no head-bar setup.
 */
package com.zentemex.family;

import android.app.Activity;
import android.os.Bundle;

import com.zentemex.map.DemoApplication;

/**
 * 启动、注册、登录页面的基类
 */
public class MyActivity extends Activity {

	protected DemoApplication mApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (DemoApplication) getApplication();
	}
}
