/*
 * Lets the user accept or reject a received family check, identified by the "checkId" extra. A
 * click goes through load(), which marks the page busy and runs passRunnable or delRunnable on a
 * new thread. Both call request(), which posts one result code to handler. handler runs on the
 * main thread and clears the busy state. On 0 it pushes a success notice to phoneNumA, flags the
 * map for refresh and closes. On 3 it flags the refresh and closes. Any other code shows a failure
 * toast and keeps the page open.
 */
package com.zentemex.family;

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
import com.zentemex.utils.CustomerHttpClient;
import com.zentemex.utils.Utils;

import org.json.JSONObject;

/***
 * 收到的家人验证：通过或者拒绝
 * 
 */
public class BindFamilyPassActivity extends BaseActivity {

	/**
	 * Set in load() and cleared only in handler, so clicks are dropped from the start of a request
	 * until its result comes back.
	 */
	private boolean isLoading = false;
	final String headStr = "家人验证";
	TextView phoneNumTextView;
	String checkId;
	String phoneNumA;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.bind_family_cancel_pass); // 加载布局
		initHead();
		phoneNumTextView = (TextView) findViewById(R.id.phoneNumTextView);
		// Without extras no click listeners are attached, so the only action left is the back
		// button.
		if (getIntent() != null && getIntent().getExtras() != null) {
			checkId = getIntent().getExtras().getString("checkId");
			phoneNumA = getIntent().getExtras().getString("phoneNumA");
			phoneNumTextView.setText(phoneNumA);
			findViewById(R.id.buttonLinearLayout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Utils.isFastDoubleClick()) {
						load(passRunnable);
					}
				}
			});
			findViewById(R.id.delLinearLayout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Utils.isFastDoubleClick()) {
						load(delRunnable);
					}
				}
			});
		} else {
			Utils.show(BindFamilyPassActivity.this, headStr + "界面，软件出错了，请联系客服QQ：123456789");
		}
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
	 * 加载中再点击不处理
	 */
	private void load(Runnable runnable) {
		if (!isLoading) {
			isLoading = true;
			progressBar.setVisibility(View.VISIBLE);
			new Thread(runnable).start();
		}
	}

	/**
	 * Created as a field while the activity is constructed on the main thread, so Handler() binds
	 * to the main looper and handleMessage may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			isLoading = false;
			switch (msg.what) {
			case 0:
				// 通知对方验证已经通过
				new SendPushService().send(CacheManager.getPhoneNum(BindFamilyPassActivity.this),
						phoneNumA, SendPushService.BINDSUCCESS, null);
				MainMap.needRefresh = true;
				Utils.show(BindFamilyPassActivity.this, "已经通过验证，绑定成家人成功");
				finish();
				break;
			case 3:
				MainMap.needRefresh = true;
				Utils.show(BindFamilyPassActivity.this, "已经拒绝手机号:" + phoneNumA + "的家人验证请求");
				finish();
				break;
			// Code 1 from request() lands here, whether from a non-"0" status or an exception. The
			// page stays open so the user can try again.
			default:
				Utils.show(BindFamilyPassActivity.this, "操作失败,请查看网络情况");
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 请求url，status为"0"时发送what，否则发送1
	 */
	private void request(String url, int what) {
		// Every outcome sends exactly one message, so isLoading is always reset. Example: a body
		// of {"status":"2"} sends 1, and a body that is not JSON or lacks "status" throws and also
		// sends 1.
		try {
			JSONObject jsonResult = new JSONObject(CustomerHttpClient.get(url));
			if ("0".equals(jsonResult.getString("status"))) {
				handler.sendEmptyMessage(what);
			} else {
				handler.sendEmptyMessage(1);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(1);
			Log.e("e", e.toString());
		}
	}

	/** 通过验证 */
	Runnable passRunnable = new Runnable() {
		@Override
		public void run() {
			request("http://api.example/jsp/passCheck.jsp?checkId=" + checkId + "&phoneNum="
					+ CacheManager.getPhoneNum(BindFamilyPassActivity.this), 0);
		}
	};

	/** 拒绝验证：删除验证请求 */
	Runnable delRunnable = new Runnable() {
		@Override
		public void run() {
			request("http://j.app.example/jsp/delCheck.jsp?checkId=" + checkId, 3);
		}
	};
}
