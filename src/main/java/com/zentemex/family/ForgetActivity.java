/*
 * Requests a password by text message for a phone number. onCreate restores the last successful
 * send time from the userSetting preferences and prefills the number from the launching Intent.
 * The button checks the number and a cool-down of 600 before starting getData on a new thread.
 * getData sends a GET request carrying the number and turns the JSON status into a message code.
 * On the UI thread, handler shows the matching toast and, on success, saves the send time so the
 * cool-down survives restarts.
 */
package com.zentemex.family;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentemex.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ForgetActivity extends MyActivity {
	/**
	 * Header views filled in by initHead(), which must run after setContentView because it looks
	 * them up in the layout.
	 */
	protected ImageView leftTopButton;
	protected Button rightTopButton;
	protected ProgressBar progressBar;
	protected TextView headTextView;

	EditText phoneNumEditText;
	String phoneNum;
	Timer timer;
	private SharedPreferences userSetting;
	/**
	 * Time of the last successful send as returned by Utils.getNowTime(); 0 until one has been
	 * recorded.
	 */
	int sendMessageTime = 0;
	int delaySecond = 30;
	String checkKey = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.get_check_key);
		initHead();
		userSetting = this.getSharedPreferences("userSetting", MODE_PRIVATE);
		sendMessageTime = userSetting.getInt("sendMessageTime", 0);
		((TextView) findViewById(R.id.qqNumTextView)).setText("100000000");
		phoneNumEditText = (EditText) findViewById(R.id.phoneNumEditText);
		phoneNumEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String phone = phoneNumEditText.getText().toString().trim();
				}
			}
		});
		if (getIntent() != null) {
			phoneNum = this.getIntent().getExtras().getString("phoneNum");
			phoneNumEditText.setText(phoneNum);
		}
		findViewById(R.id.buttonLinearLayout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClick()) {
					// Rereads the field rather than the Intent value, so the user's edits are what
					// gets validated.
					String phoneNum = phoneNumEditText.getText().toString().trim();
					if (!Utils.isCellphone(phoneNum)) {
						Utils.show(ForgetActivity.this, "请输入您的真实的11位手机号");
						return;
					}
					// With a stored send time of 1000, a press at 1500 gives 500, which is under
					// 600, so it is refused; a press at 1600 goes ahead.
					int nowTime = Utils.getNowTime();
					// 10分钟内只允许发送一次
					if (nowTime - sendMessageTime < 600) {
						Utils.show(ForgetActivity.this, "该功能10分钟内只能使用一次,请联系客服QQ：100000000");
						return;
					}
					progressBar.setVisibility(View.VISIBLE);
					new Thread(getData).start();
				}
			}
		});
	}

	Runnable getData = new Runnable() {

		@Override
		public void run() {

			HttpClient httpClient = new DefaultHttpClient();
			HttpGet get = new HttpGet();
			try {
				// Reads the field again on this worker thread, after the click has already
				// validated it.
				String url = "http://api.example/jsp/getPassword.jsp?phoneNum=" + phoneNumEditText.getText().toString().trim();
				get.setURI(new URI(url));
				HttpResponse httpResponse = httpClient.execute(get);
				StringBuffer buffer = new StringBuffer();
				// Joins every line of the body without separators before parsing it as JSON.
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				String line = reader.readLine();

				while (line != null) {
					buffer.append(line);
					line = reader.readLine();
				}
				// Status "0", "2" and "3" are forwarded as the same message codes; any other
				// status, or any exception, becomes 1.
				JSONObject jsonObject = new JSONObject(buffer.toString().trim());
				String status = jsonObject.getString("status");
				if ("0".equals(status)) {
					handler.sendEmptyMessage(0);
					return;
				} else if ("2".equals(status)) {
					handler.sendEmptyMessage(2);
					return;
				} else if ("3".equals(status)) {
					handler.sendEmptyMessage(3);
					return;
				} else {
					handler.sendEmptyMessage(1);
					return;
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(1);
			} finally {
				// Shuts down the connection manager on every path, including the early returns.
				httpClient.getConnectionManager().shutdown();
			}
		}
	};

	/**
	 * Only what 0 updates sendMessageTime and commits it, so failed or refused requests never
	 * start the cool-down. A what value with no case shows no toast.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			String phoneNum = phoneNumEditText.getText().toString().trim();
			switch (msg.what) {
			case 0: {
				Utils.show(ForgetActivity.this, "已经成功发送出短信到手机号：" + phoneNum + ",请注意及时查收");
				sendMessageTime = Utils.getNowTime();
				SharedPreferences.Editor editor = userSetting.edit();
				editor.putInt("sendMessageTime", sendMessageTime);
				editor.commit();
			}
				break;
			case 1:
				Utils.show(ForgetActivity.this, "发送短信密码失败，请查看网络情况");
				break;
			case 2:
				Utils.show(ForgetActivity.this, "10分钟之内短信只能发送一次密码，请稍后再试");
				break;
			case 3:
				Utils.show(ForgetActivity.this, "发送短信密码失败，该手机号还没有被注册");
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Replaces the base header setup. It hides the back button (its listener still finishes the
	 * screen), hides the progress bar until a request starts, and sets the title.
	 */
	protected void initHead() {
		leftTopButton = (ImageView) findViewById(R.id.btn_leftTop);
		rightTopButton = (Button) findViewById(R.id.btn_rightTop);
		leftTopButton.setVisibility(View.GONE);
		headTextView = (TextView) findViewById(R.id.tv_head);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		leftTopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		headTextView.setText("找回密码");
	}
}
