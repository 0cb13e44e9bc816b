// Stand-in for the Alipay payment screen (billing): payment is not available here, so it only says
// so and grants nothing.
package com.alipay.sdk.pay.demo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class BuyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("支付服务不可用，未购买任何次数或VIP");
		setContentView(text);
	}
}
