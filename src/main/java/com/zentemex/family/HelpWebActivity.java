/*
 * Shows the help page whose address arrives in the "myUrl" extra and marks that address as read.
 * CacheManager keys the read flag by the exact URL string, so any getIsRead check must use the
 * same string.
 */
package com.zentemex.family;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentemex.service.CacheManager;

/**
 * 帮助网页：显示传入的"myUrl"，并记为已读
 */
public class HelpWebActivity extends BaseActivity {

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help_web);
		initHead();
		String url = getIntent().getStringExtra("myUrl");
		webView = (WebView) findViewById(R.id.webview);
		// 页面里的链接仍在本页面打开
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		// The flag is written as soon as loading starts, not when the page finishes loading.
		CacheManager.setIsRead(url, this);
	}

	@Override
	protected void initHead() {
		super.initHead();
		headTextView.setText("帮助");
		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
