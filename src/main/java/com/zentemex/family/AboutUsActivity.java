/*
 * Shows the app's version name under a head bar with a back button. The layout is set before
 * initHead() because the base class finds the head views by id in the current content view.
 */
package com.zentemex.family;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * 关于我们：显示软件的版本号
 */
public class AboutUsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.aboutus);
		initHead();
		TextView versionName = (TextView) findViewById(R.id.versionName);
		// If the package lookup throws, the text view keeps its layout text and the error is only
		// logged.
		try {
			versionName.setText("版本号："
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (Exception e) {
			Log.e("AboutUsActivity", e.toString());
		}
	}

	@Override
	protected void initHead() {
		super.initHead();
		headTextView.setText("关于我们");
		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
