/*
 * Base for pages with a head bar. onCreate caches the application object, and initHead() binds the
 * head views and hides the left button and progress bar, so each subclass shows only what it
 * needs. initHead() must be called after setContentView, since the ids are looked up in the
 * current content view.
 */
package com.zentemex.family;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentemex.map.DemoApplication;

/**
 * 带标题栏(layout head)的页面的基类。onCreate不设置内容，子类在setContentView之后调用initHead()
 */
public class BaseActivity extends Activity {

	protected DemoApplication mApplication;
	protected TextView headTextView;
	protected ImageView leftTopButton;
	protected Button rightTopButton;
	protected ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (DemoApplication) getApplication();
	}

	/**
	 * 初始化标题栏：左边按钮和进度条先隐藏
	 */
	protected void initHead() {
		leftTopButton = (ImageView) findViewById(R.id.btn_leftTop);
		rightTopButton = (Button) findViewById(R.id.btn_rightTop);
		leftTopButton.setVisibility(View.GONE);
		headTextView = (TextView) findViewById(R.id.tv_head);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
	}
}
