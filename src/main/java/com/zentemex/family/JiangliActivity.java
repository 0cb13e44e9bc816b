/*
 * Screen that asks the user for a rating. Its button opens the app's market page through an
 * ACTION_VIEW intent, and the header back button closes the screen.
 */
package com.zentemex.family;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.zentemex.utils.Utils;

public class JiangliActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.jiangli);
		initHead();

		findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.isFastDoubleClick()) {
					return;
				} else {

					// startActivity throws when no installed app handles the market: scheme. That
					// exception is caught here and shown as a failure message instead of ending
					// the app.
					try {
						Uri uri = Uri
								.parse("market://details?id=com.zentemex.family");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					} catch (Exception e) {
						Utils.show(JiangliActivity.this,"好评失败");
					}
				}
			}
		});
	}

	@Override
	protected void initHead() {
		super.initHead();
		headTextView.setText("好评送定位次数");
		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
