/*
 * Password step of login, for a phone number passed in by the launching screen as the "phoneNum"
 * and "userName" extras. Tapping the login area checks that a password was typed, shows the
 * progress bar and starts getTokenRunnable on a new thread. That thread posts the form to the
 * server and reports to loginHandler: 0 with the parsed JSON on success, 1 for a nonzero status, 2
 * for any exception. loginHandler stores the user through mApplication and opens DesktopActivity
 * on success, or shows a message otherwise. The back key asks for confirmation before closing.
 */
package com.zentemex.family;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zentemex.family.desk.DesktopActivity;
import com.zentemex.service.CacheManager;
import com.zentemex.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginActivity extends MyActivity {
	/**
	 * These header fields are declared here and filled by initHead from the login layout.
	 */
	protected Button rightTopButton;
	protected TextView headTextView;
	protected ProgressBar progressBar;
	protected ImageView leftTopButton;
	private AlertDialog exitAppDialog;
	String userName;
	TextView welcomeTextView;
	String phoneNum;

	private SharedPreferences userSetting;
	private View loginButtonLinearLayout;
	EditText passwordEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		initHead();
		welcomeTextView = (TextView) findViewById(R.id.welcomeTextView);

		// Both extras are needed, for the welcome text and for the request. Without phoneNum the
		// screen only shows an error and stops setup, so no click listeners are attached.
		if (getIntent() != null
				&& getIntent().getExtras().getString("phoneNum") != null) {
			phoneNum = getIntent().getExtras().getString("phoneNum");
			userName = getIntent().getExtras().getString("userName");
			welcomeTextView.setText("欢迎回来" + userName + "，请输入您的密码");
		} else {
			Utils.show(LoginActivity.this, "登陆界面，软件出错了，请联系客服QQ：123456789");
			return;
		}
		userSetting = getSharedPreferences("userSetting", MODE_PRIVATE);

		passwordEditText = (EditText) findViewById(R.id.passwordEditText);

		loginButtonLinearLayout = findViewById(R.id.loginButtonLinearLayout);

		loginButtonLinearLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.isFastDoubleClick()) {
					return;
				} else {

					// Trimmed, so a password made only of spaces counts as empty and no request is
					// sent.
					String password = passwordEditText.getText().toString()
							.trim();
					if (password.length() < 1) {
						Utils.show(LoginActivity.this, "请输入密码");
					} else {
						progressBar.setVisibility(View.VISIBLE);
						// A new thread per tap; the fast-double-click check above limits rapid
						// repeats.
						new Thread(getTokenRunnable).start();
					}
				}
			}
		});

		TextView forgetTextView = (TextView) findViewById(R.id.forgetTextView);
		forgetTextView.setText(Html.fromHtml("<u>忘记密码</u>"));
		forgetTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.isFastDoubleClick()) {
					return;
				} else {
					Intent intent = new Intent(LoginActivity.this,
							ForgetActivity.class);
					intent.putExtra("phoneNum", phoneNum);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Must run after setContentView, because it looks up the header views in the current layout.
	 */
	protected void initHead() {
		leftTopButton = (ImageView) findViewById(R.id.btn_leftTop);
		rightTopButton = (Button) findViewById(R.id.btn_rightTop);
		leftTopButton.setVisibility(View.GONE);
		headTextView = (TextView) findViewById(R.id.tv_head);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		leftTopButton.setVisibility(View.VISIBLE);
		// The back arrow is visible, but its click does nothing; the screen is left through
		// onKeyDown instead.
		leftTopButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});
		headTextView.setText("登录");
	}

	/**
	 * 登录并获取服务器user
	 */
	private Runnable getTokenRunnable = new Runnable() {
		@Override
		public void run() {
			// A new client for each attempt. The finally block shuts down its connection manager
			// on every path, including the early return on success.
			HttpClient client = new DefaultHttpClient();
			try {

				HttpPost post = new HttpPost("http://api.family-locator.example/jsp/pos/login.jsp");

				String password = passwordEditText.getText().toString().trim();

				// 密码放在表单正文里，不进网址
				post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("phoneNum", phoneNum),
						new BasicNameValuePair("password", password)), "UTF-8"));
				HttpResponse response = client.execute(post);
				// Joins the body line by line. The line breaks are dropped, which JSON parsing
				// does not need.
				StringBuffer builder = new StringBuffer();
				BufferedReader breader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent()));
				String line = breader.readLine();
				while (null != line) {
					builder.append(line);
					line = breader.readLine();
				}
				String tempJsonString = builder.toString();
				JSONObject jsonObject = new JSONObject(tempJsonString);

				int status = jsonObject.getInt("status");
				if (status == 0) {
					Message msg = new Message();
					// Reading nowTime can throw. A success response without it becomes an
					// exception and is reported as message 2, not 0.
					int nowTime = jsonObject.getInt("nowTime");
					// Stores the server time in CacheManager before the UI learns of the success.
					CacheManager.setServiceTime(nowTime);
					msg.what = 0;
					msg.obj = jsonObject;
					loginHandler.sendMessage(msg);
					return;
				} else {
					loginHandler.sendEmptyMessage(1);
				}

			} catch (Exception e) {
				// Network, I/O and JSON errors, including a missing status field, all map to 2.
				loginHandler.sendEmptyMessage(2);
			} finally {
				client.getConnectionManager().shutdown();
			}
		}
	};

	/**
	 * 处理登录结果，成功后跳转到桌面
	 */
	Handler loginHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			// getTokenRunnable sends only 0, 1 and 2, so case 5 and default are never reached from
			// its messages.
			switch (msg.what) {
			case 0:
				// Passes the whole response JSON to mApplication.setMyUser, then finishes, so this
				// screen does not stay under the desktop.
				mApplication.setMyUser((JSONObject) msg.obj, LoginActivity.this);
				Intent intent = new Intent(LoginActivity.this,
						DesktopActivity.class);
				startActivity(intent);
				LoginActivity.this.finish();
				break;
			case 1:
				Utils.show(LoginActivity.this, "登录失败，密码错误！");
				break;
			case 2:
				Toast.makeText(LoginActivity.this, "请查看网络状况", Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(LoginActivity.this, "手机登录人数超过最大限制", Toast.LENGTH_SHORT).show();
				break;

			default:
				Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}

	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The dialog is built on the first back press and reused for later ones.
			if (exitAppDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.alert_dialog_msg);
				builder.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								LoginActivity.this.finish();
							}
						});
				builder.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				exitAppDialog = builder.create();
			}
			exitAppDialog.show();
			// Returning true consumes the back key, so the activity closes only through the
			// dialog's OK button.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
