/*
 * Lets the signed-in user change their password. A debounced button tap checks that both fields
 * are non-empty, shows the progress bar and starts a worker thread. The worker posts the phone
 * number, old password and new password, then reads the string status from the JSON reply. It
 * passes the result to handler, which hides the progress bar and shows either a closing success
 * dialog or an error message. The password fields are read when the request is sent and read again
 * for the success text.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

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

/**
 * 修改密码
 */
public class EditPasswordActivity extends BaseActivity {
	TextView phoneNumTextView;
	EditText oldPasswordEditText;
	EditText newPasswordEditText;
	public SharedPreferences userSetting;

	/**
	 * Code 0 means success, 1 means any non-"0" status, and 2 means an exception; 2 falls into the
	 * default message.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			switch (msg.what) {
			case 0:
				// The new password is read from the field again when the message arrives, trimmed
				// as it was when sent.
				showAlertDialog("提醒", "修改密码成功,新密码为：" + newPasswordEditText.getText().toString().trim(), EditPasswordActivity.this);
				break;
			case 1:
				Utils.show(EditPasswordActivity.this,"原密码错误，请使用找回密码功能或联系客服修改密码。");
				break;
			default:
				Utils.show(EditPasswordActivity.this,"修改失败,请查看网络情况");
				break;
			}
			super.handleMessage(msg);
		}
	};
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("http://j.family-service.example/jsp/chanagePassword.jsp");
			try {
				String newPassword = newPasswordEditText.getText().toString().trim();
				String oldPassword = oldPasswordEditText.getText().toString().trim();
				// 密码放在表单正文里，不进网址
				httpPost.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("phoneNum", CacheManager.getPhoneNum(EditPasswordActivity.this)),
						new BasicNameValuePair("oldPassword", oldPassword), new BasicNameValuePair("newPassword", newPassword)), "UTF-8"));
				HttpResponse httpResponse = httpclient.execute(httpPost);
				StringBuffer sb = new StringBuffer();
				BufferedReader br = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				String line = br.readLine();
				while (line != null) {
					sb.append(line);
					line = br.readLine();
				}
				String result = sb.toString().trim();
				JSONObject jsonObject = new JSONObject(result);
				String status = jsonObject.getString("status");
				if ("0".equals(status)) {
					handler.sendEmptyMessage(0);
				} else if("1".equals(status)){
					handler.sendEmptyMessage(1);
				}else{
					handler.sendEmptyMessage(1);
				}
			}catch (Exception e) {
				// Covers network errors, a non-JSON body and a missing status key.
				handler.sendEmptyMessage(2);
				Log.e("e", e.toString());
			} finally {
				// Releases the connection on every path, including after an exception.
				httpclient.getConnectionManager().shutdown();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		userSetting = getSharedPreferences("userSetting", MODE_PRIVATE);
		setContentView(R.layout.editor_password);
		
		initHead();
		phoneNumTextView = (TextView) findViewById(R.id.phoneNumTextView);
		oldPasswordEditText = (EditText) findViewById(R.id.oldPasswordEditText);
		newPasswordEditText = (EditText) findViewById(R.id.newPasswordEditText);
		phoneNumTextView.setText(CacheManager.getPhoneNum(EditPasswordActivity.this));
		// Repeated presses that Utils.isFastDoubleClick flags are ignored, so a double tap sends
		// only one request.
		findViewById(R.id.buttonLinearLayout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastDoubleClick()) {
				} else {
					editPassword();
				}
			}
		});
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void initHead() {
		super.initHead();
		headTextView.setText("修改密码");
		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * Both values are trimmed first, so "  " counts as empty. The old password is checked first,
	 * so if both fields are blank only "请输入原密码" is shown.
	 */
	private void editPassword() {
		String newPassword = newPasswordEditText.getText().toString().trim();
		String oldPassword = oldPasswordEditText.getText().toString().trim();
		if (oldPassword.length() < 1) {
			Utils.show(this, "请输入原密码");
		} else if (newPassword.length() < 1) {
			Utils.show(this, "请输入新密码");
		} else {
			new Thread(runnable).start();
			// The progress bar stays visible until handler hides it, which happens for every
			// outcome.
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * The dialog cannot be cancelled, so the screen closes only through its OK button, which
	 * finishes the activity.
	 */
	public void showAlertDialog(String title,String msg,Context context) {
		AlertDialog.Builder startInfoBuilder = new AlertDialog.Builder(
				context);
		startInfoBuilder.setTitle(title);
		startInfoBuilder.setMessage(msg);
		startInfoBuilder.setCancelable(false);
		startInfoBuilder.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).show();
	}
}
