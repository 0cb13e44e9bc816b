/*
 * Collects a phone number, name and password, checks them on the UI thread, then posts them as a
 * form to a registration endpoint on a background thread. The register button runs check() and, if
 * it passes, register() shows the progress bar and starts registerRunnable. The runnable turns the
 * JSON reply into a message code for handler, which hides the progress bar. On success, handler
 * stores phoneNum and userName in the userSetting preferences and shows a dialog that leads to
 * DesktopActivity. phoneNum, password and userName are shared by check(), the runnable and
 * handler, so check() must fill them before the thread starts.
 */
package com.zentemex.family;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.zentemex.family.desk.DesktopActivity;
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

/**
 * 注册
 */
public class RegisterActivity extends MyActivity {
	/**
	 * Preferences file where a successful registration saves phoneNum and userName.
	 */
	private SharedPreferences userSetting;
	/**
	 * Built on the first Back press and reused on every later one.
	 */
	private AlertDialog exitAppDialog;
	private EditText passwordEditText2;
	protected TextView headTextView;// 标题
	protected ImageView leftTopButton;// 左上角按钮
	protected Button rightTopButton;// 右上角按钮
	protected ProgressBar progressBar;// 进度条

	EditText phoneNumEditText;
	EditText userNameEditText;
	EditText passwordEditText;

	/**
	 * Set by check() from the trimmed inputs and read later by registerRunnable and handler;
	 * phoneNum is first taken from the launching intent.
	 */
	String phoneNum;
	String password;
	String userName;
	String mobile = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 禁用标题栏，必须在setContentView之前调用：requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);

		initHead();

		userSetting = getSharedPreferences("userSetting", MODE_PRIVATE);
		userNameEditText = (EditText) findViewById(R.id.userNameEditText);
		phoneNumEditText = (EditText) findViewById(R.id.phoneNumEditText);
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		passwordEditText2 = (EditText) findViewById(R.id.passwordEditText2);

		// 取出传递值
		if (getIntent() != null) {
			// Pre-fills the phone field from the "phoneNum" extra; the user can still edit it,
			// because check() reads the field again.
			phoneNum = getIntent().getExtras().getString("phoneNum");
			phoneNumEditText.setText(phoneNum);

			// The register listener is attached only on this branch, so in the else branch the
			// button does nothing.
			this.findViewById(R.id.registerButtonLinearLayout).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Returns early when Utils.isFastDoubleClick() reports a repeated tap, so a
					// double tap does not start a second request.
					if (Utils.isFastDoubleClick()) {
						return;
					}
					if (check()) {
						register();
					}
				}
			});

		} else {
			Utils.show(RegisterActivity.this, "注册界面，软件出错了，请联系客服QQ：123456789");
		}
	}

	protected void initHead() {
		this.leftTopButton = (ImageView) this.findViewById(R.id.btn_leftTop);
		this.rightTopButton = (Button) this.findViewById(R.id.btn_rightTop);
		this.leftTopButton.setVisibility(View.GONE);
		this.headTextView = (TextView) this.findViewById(R.id.tv_head);

		this.progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
		this.progressBar.setVisibility(View.GONE);

		this.leftTopButton.setVisibility(View.VISIBLE);
		this.leftTopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterActivity.this.finish();
			}
		});
		this.headTextView.setText("注册");

	}

	/**
	 * Checks phone, then password, then name, storing each trimmed value in its field and
	 * returning false at the first failure after showing a message; returns true only when all
	 * pass. The phone number is only tested for emptiness, not for format.
	 */
	private boolean check() {
		boolean canGo = false;
		phoneNum = phoneNumEditText.getText().toString().trim();
		if (Utils.isNULL(phoneNum)) {
			Utils.show(RegisterActivity.this, "请输入您的真实的手机号");
			return canGo;
		}

		password = passwordEditText.getText().toString().trim();
		// Length is counted after trimming: "abc12" (5) is rejected, "abc123" (6) passes, and a
		// 13-character entry is rejected.
		if (password.length() < 6 || password.length() > 12) {
			Utils.show(RegisterActivity.this, "密码请输入6-12位数字或者字母");
			return canGo;
		} else {
			String password2 = passwordEditText2.getText().toString().trim();
			if (!password.equals(password2)) {
				Utils.show(RegisterActivity.this, "两次密码输入的不一致");
				return canGo;
			}
		}

		// The name needs at least one character after trimming; inner spaces are removed later,
		// when it is sent.
		userName = userNameEditText.getText().toString().trim();
		if (userName.length() < 1) {
			Utils.show(RegisterActivity.this, "请输入您的真实名字或者昵称，方便家人识别出您");
			return canGo;
		}

		return true;
	}

	/**
	 * 注册成功的弹出框
	 */
	private void showRegisterSuccessDialog() {
		// The dialog cannot be cancelled, so OK is the only way out; it opens DesktopActivity and
		// finishes this screen, so Back does not return to registration.
		try {
			Builder startInfoBuilder = new Builder(this);
			startInfoBuilder.setTitle("注册成功");

			String msg = "尽快来感受一下,记得来看看帮助文档哦，不懂的还可以问问我们客服";
			startInfoBuilder.setMessage(msg);
			startInfoBuilder.setCancelable(false);
			startInfoBuilder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {// 第一个按钮
					Intent intent = new Intent(RegisterActivity.this, DesktopActivity.class);
					RegisterActivity.this.startActivity(intent);
					RegisterActivity.this.finish();
				}
			}).show();
		} catch (Exception e) {
		}
	}

	/**
	 * 注册
	 */
	private void register() {
		// The progress bar stays visible until handler gets a result, and every path through
		// registerRunnable sends exactly one message.
		progressBar.setVisibility(View.VISIBLE);
		new Thread(registerRunnable).start();
	}

	/**
	 * Created while the activity is constructed, so it is bound to that thread and may touch
	 * views. Codes: 0 is success, 2 means the phone is already registered, and 1 or any other
	 * value is a general failure.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			switch (msg.what) {
			case 0:
				Utils.show(RegisterActivity.this, "已经注册成功");
				// commit() writes synchronously, so the identity is stored before the success
				// dialog opens.
				SharedPreferences.Editor e = RegisterActivity.this.userSetting.edit();
				e.putString("phoneNum", RegisterActivity.this.phoneNum);
				e.putString("userName", RegisterActivity.this.userName);
				e.commit();
				showRegisterSuccessDialog();
				break;
			case 1:
				Utils.show(RegisterActivity.this, "注册失败,请查看网络情况");
				break;
			case 2:
				Utils.show(RegisterActivity.this, "手机号:" + phoneNum + "已经注册，如果是您的手机号码，请使用找回密码功能");
				break;
			default:
				Utils.show(RegisterActivity.this, "注册失败,请查看网络情况");
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Runs off the UI thread, so it never touches views and reports only through handler.
	 */
	Runnable registerRunnable = new Runnable() {
		public void run() {
			HttpClient httpClient = new DefaultHttpClient();
			try {
				// Sends phoneNum, password and userName as a UTF-8 form; spaces inside the name
				// are stripped, so "Big Sis" is sent as "BigSis".
				HttpPost httpRequest = new HttpPost("http://family-app.example/jsp/pos/addUser.jsp");

				// 密码放在表单正文里，不进网址
				httpRequest.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("phoneNum", phoneNum),
						new BasicNameValuePair("password", password), new BasicNameValuePair("userName", userName.replaceAll(" ", ""))), "UTF-8"));
				HttpResponse httpResponse = httpClient.execute(httpRequest);

				// Reads the whole body line by line; the line breaks are dropped when the lines
				// are joined, which does not affect JSON parsing.
				StringBuffer buffer = new StringBuffer();
				String info = "";
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));

				String line = bufferedReader.readLine();
				while (line != null) {
					buffer.append(line);
					line = bufferedReader.readLine();
				}
				info = buffer.toString().trim();
				JSONObject jsonObject = new JSONObject(info);
				// getString throws if "status" is missing, and the catch then sends failure code
				// 1. Status "0" means success, "2" means already registered, and any other value
				// such as "1" means failure.
				String status = jsonObject.getString("status");

				if ("0".equals(status)) {
					handler.sendEmptyMessage(0);
				} else if ("2".equals(status)) {
					handler.sendEmptyMessage(2);
				} else {
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(1);
				Log.e("e", e.toString());
			} finally {
				// Shuts down the client's connections whether the request succeeded or threw.
				httpClient.getConnectionManager().shutdown();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Paired with StatService.onPause, so StatService is told when this screen becomes visible
		// and when it is hidden.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation instead of closing the screen. Returning true consumes the
		// key, so the default finish does not run; Cancel leaves the screen open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (exitAppDialog == null) {
				Builder builder = new Builder(this);
				builder.setMessage(R.string.alert_dialog_msg);
				builder.setPositiveButton(R.string.alert_dialog_ok, new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						RegisterActivity.this.finish();
					}
				});
				builder.setNegativeButton(R.string.alert_dialog_cancel, new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				exitAppDialog = builder.create();
			}
			exitAppDialog.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
