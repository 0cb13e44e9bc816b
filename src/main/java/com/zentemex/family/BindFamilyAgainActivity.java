/*
 * Manages one pending family verification, identified by checkId and phoneNumB from the launching
 * intent. Resend has SendPushService send a WAITBIND push and report back through this screen's
 * Handler. Delete runs a background GET to delCheck with checkId and maps a status of "0" to code
 * 3. Both paths share the Handler, which hides the progress bar, clears isLoading and turns codes
 * into messages. Only a deletion flags the main map for refresh.
 */
package com.zentemex.family;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.melvirex.SendPushService;
import com.zentemex.family.desk.MainMap;
import com.zentemex.service.CacheManager;
import com.zentemex.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/***
 * 重新发送验证
 * 
 */
public class BindFamilyAgainActivity extends BaseActivity {

	public SharedPreferences userSetting;

	private boolean isLoading = false;
	/**
	 * Used both as the title and as the prefix of the error message shown when no intent is
	 * present.
	 */
	final String headStr="重新验证";
	TextView phoneNumTextView;
	String checkId;
	String phoneNumB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		userSetting = getSharedPreferences("userSetting", MODE_PRIVATE);
		setContentView(R.layout.bind_family_cancel); // 加载布局
		initHead();
		phoneNumTextView = (TextView) findViewById(R.id.phoneNumTextView);
		if (getIntent() != null) {
			// The launching intent must carry extras with checkId and phoneNumB; the buttons are
			// wired only in this branch.
			checkId = getIntent().getExtras().getString("checkId");
			phoneNumB = getIntent().getExtras().getString("phoneNumB");
			phoneNumTextView.setText(phoneNumB);
			findViewById(R.id.buttonLinearLayout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Utils.isFastDoubleClick()) {
						again();
					}
				}
			});
			findViewById(R.id.delLinearLayout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Utils.isFastDoubleClick()) {
						upPass();
					}
				}
			});
		} else {
			Utils.show(BindFamilyAgainActivity.this, headStr+"界面，软件出错了，请联系客服QQ：123456789");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void initHead() {
		super.initHead();
		headTextView.setText(headStr);
		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 删除认证
	 */
	private void upPass() {
		// Only deletion is guarded by isLoading, and no progress bar is shown for it; resend can
		// be tapped repeatedly.
		if (!isLoading) {
			new Thread(delRunnable).start();
			isLoading = true;
		}
	}

	/***
	 * 重新发起验证
	 */
	private void again() {
		// Anything Utils.isNULL accepts as empty skips the push and goes straight to the failure
		// message.
		if (!Utils.isNULL(phoneNumB)) {

			String phoneNumA = CacheManager.getPhoneNum(this);
			progressBar.setVisibility(View.VISIBLE);
			SendPushService pushService = new SendPushService();
			// The handler is passed in so the send outcome can return as messages handled below.
			pushService.send(phoneNumA, phoneNumB, "WAITBIND", handler);
		} else {
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Codes: 0 resend succeeded, 1 failure of either action, 3 deletion succeeded; any other code
	 * shows the no-network text.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			isLoading = false;
			switch (msg.what) {
			case 0:
				Utils.show(BindFamilyAgainActivity.this, "发送成功");
				finish();
				break;
			case 1:
				Utils.show(BindFamilyAgainActivity.this, "发送失败,请尝试删除验证再添加试试看");
				break;
			case 3:
				MainMap.needRefresh = true;
				Utils.show(BindFamilyAgainActivity.this, "已经删除与手机号:" + phoneNumB + "的家人验证请求");
				finish();
				break;
			default:
				Utils.show(BindFamilyAgainActivity.this, R.string.nonet);
				break;
			}
			super.handleMessage(msg);
		}
	};

	Runnable delRunnable = new Runnable() {
		@Override
		public void run() {

			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet();
			try {
				// checkId is appended as is, without URL encoding.
				String geturl = "http://j.app.example/jsp/delCheck.jsp?checkId=" + checkId;
				get.setURI(new URI(geturl));
				HttpResponse response = client.execute(get);
				StringBuffer resultBuf = new StringBuffer();
				BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String line = rd.readLine();
				while (line != null) {
					resultBuf.append(line);
					line = rd.readLine();
				}
				String result = resultBuf.toString().trim();
				String status = null;
				JSONObject jsonResult = new JSONObject(result);
				status = jsonResult.getString("status");
				// Success is posted as 3, not 0, so the handler can tell a deletion apart from a
				// resend success.
				if ("0".equals(status)) {
					handler.sendEmptyMessage(3);
				} else {
					handler.sendEmptyMessage(1);
				}

			} catch (Exception e) {
				// Any exception is shown as code 1, the same text that suggests deleting and
				// re-adding.
				handler.sendEmptyMessage(1);
				Log.e("e", e.toString());
			}
		}

	};

	/**
	 * 带返回监听
	 */
	public void showAlertDialog(String title, String msg, Context context) {
		// Not cancelable; its only button closes this screen.
		AlertDialog.Builder startInfoBuilder = new AlertDialog.Builder(context);
		startInfoBuilder.setTitle(title);
		startInfoBuilder.setMessage(msg);
		startInfoBuilder.setCancelable(false);
		startInfoBuilder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).show();
	}
}
