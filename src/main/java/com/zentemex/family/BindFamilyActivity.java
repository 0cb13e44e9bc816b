/*
 * Starts a family verification request to the phone number typed in by the user or filled in from
 * a picked contact. The input must be non-empty and must not be the user's own cached number. A
 * background thread then sends both numbers to the server's addCheck endpoint and reads a JSON
 * status. It posts a message code to a main-thread Handler, which clears the loading state. On
 * success the Handler flags the main map for refresh, sends a WAITBIND push and closes the screen.
 * It can also offer to text the download link, or report that a request already exists or that the
 * request failed. isLoading stops a second request from starting while one is in flight.
 */
package com.zentemex.family;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.melvirex.SendPushService;
import com.zentemex.family.desk.MainMap;
import com.zentemex.service.CacheManager;
import com.zentemex.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/***
 * 验证
 * 
 */
public class BindFamilyActivity extends BaseActivity {

	public SharedPreferences userSetting;

	/**
	 * Set when the worker starts and cleared only in the handler, so every worker path must post a
	 * message or the button stays blocked.
	 */
	private boolean isLoading = false;
	EditText babyPhoneNumEditText;
	String babyPhoneNum;
	String phoneNum;
	/**
	 * Request code matched in onActivityResult to recognise a contact-picker result.
	 */
	final int PICK_CONTACT = 0; // 选取联系人

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		userSetting = getSharedPreferences("userSetting", MODE_PRIVATE);
		setContentView(R.layout.bind_family); // 加载布局
		initHead();
		babyPhoneNumEditText = (EditText) findViewById(R.id.babyPhoneNumEditText);
		findViewById(R.id.buttonLinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClick()) {
					addBaby();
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
		headTextView.setText("发起家人验证");
		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		switch (reqCode) {
		case (PICK_CONTACT):
			if (resultCode == Activity.RESULT_OK) {
				Uri contactData = data.getData();
				Cursor c = managedQuery(contactData, null, null, null, null);
				// Only the first row of the returned contact is used.
				if (c.moveToFirst()) {
					String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
					String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					// Starts empty, so a contact without a phone number clears the input field.
					String phoneString = "";
					if (hasPhone.equalsIgnoreCase("1")) {
						hasPhone = "true";
					} else {
						hasPhone = "false";
					}
					if (Boolean.parseBoolean(hasPhone)) {
						Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
						// Keeps overwriting, so with several numbers the last row returned fills
						// the field.
						while (phones.moveToNext()) {
							phoneString = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

						}
						phones.close();
					}
					if (phoneString != null) {
						babyPhoneNumEditText.setText(phoneString);
					}

				}
			}
			break;
		}
	}

	/***
	 * 添加宝宝
	 */
	private void addBaby() {
		babyPhoneNum = babyPhoneNumEditText.getText().toString().trim();

		// Length is checked after trimming, so input of only spaces counts as empty.
		if (babyPhoneNum.length() < 1) {
			Utils.show(BindFamilyActivity.this, "请输入家人的手机号码");
		} else {
			// The field phoneNum must be set here, before the thread starts, because the worker
			// reads it as phoneNumA.
			phoneNum = CacheManager.getPhoneNum(this);
			if (phoneNum.equals(babyPhoneNum)) {
				Utils.show(BindFamilyActivity.this, "自己不能添加验证自己");
			} else {
				if (!isLoading) {
					new Thread(runnable).start();
					progressBar.setVisibility(View.VISIBLE);
					isLoading = true;
				}
			}
		}
	}

	/**
	 * Codes: 0 success, 2 target not registered, 3 request already sent or approved; 1 and any
	 * other code fall into default.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			isLoading = false;
			switch (msg.what) {
			case 0:
				MainMap.needRefresh = true;
				// Re-reads the cached own number into a local that shadows the field; the push
				// goes from this user to babyPhoneNum with no handler, unlike the resend screen.
				String phoneNum = CacheManager.getPhoneNum(BindFamilyActivity.this);
				SendPushService pushService = new SendPushService();
				pushService.send(phoneNum, babyPhoneNum, "WAITBIND", null);
				Utils.show(BindFamilyActivity.this, "发起验证成功，请等待对方同意。");
				finish();
				break;
			default:
				Utils.show(BindFamilyActivity.this, "添加失败,请查看网络情况");
				break;
			case 2:
				showAlertDialog2("提醒", "手机号:" + babyPhoneNum + "还未进行下载注册，请验证手机号码是否正确。如果还未注册，可以发送下载地址给对方。",
						BindFamilyActivity.this);
				break;

			case 3:
				Utils.show(BindFamilyActivity.this, "手机号:" + babyPhoneNum + "已经成功发起了验证或者已经验证已经通过了，不需要重新发起验证。");
				break;
			}
			super.handleMessage(msg);
		}
	};

	Runnable runnable = new Runnable() {
		@Override
		public void run() {

			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet();
			try {
				// Re-reads the text box on the worker thread instead of using babyPhoneNum; only
				// this number is URL-encoded.
				String phoneNumB = babyPhoneNumEditText.getText().toString().trim(); // 家人的手机号
				String geturl = "http://j.app.example/jsp/addCheck.jsp?phoneNumA=" + phoneNum
						+ "&phoneNumB=" + URLEncoder.encode(phoneNumB, "UTF-8");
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
				// A non-JSON body or a missing status throws, which the catch turns into code 1.
				JSONObject jsonResult = new JSONObject(result);
				status = jsonResult.getString("status");
				if ("0".equals(status)) {
					Message msg = new Message();
					msg.what = 0;
					// obj gets the returned id or an empty string; the handler's case 0 never
					// reads obj.
					if (jsonResult.has("baiduId")) {
						String baiduId = jsonResult.getString("baiduId"); // 百度推送ID
						msg.obj = baiduId;
					} else {
						msg.obj = "";
					}
					handler.sendMessage(msg);
				} else if ("2".equals(status)) {
					handler.sendEmptyMessage(2);
				} else if ("3".equals(status)) { // 已经发送了或者已经验证通过了
					handler.sendEmptyMessage(3);
				} else {
					handler.sendEmptyMessage(1);
				}

			} catch (Exception e) {
				// Network, stream and parse failures all end as the generic failure message.
				handler.sendEmptyMessage(1);
				Log.e("e", e.toString());
			} finally {
				// Releases the client's connections on both success and failure.
				client.getConnectionManager().shutdown();
			}
		}

	};

	/**
	 * 带返回监听
	 */
	public void showAlertDialog2(String title, String msg, Context context) {

		// Not cancelable, so the user must choose. OK opens the SMS composer addressed to
		// babyPhoneNum with CacheManager.APK_URL in the body, and cancel only dismisses.
		AlertDialog.Builder startInfoBuilder = new AlertDialog.Builder(context);
		startInfoBuilder.setTitle(title);
		startInfoBuilder.setMessage(msg);
		startInfoBuilder.setCancelable(false);
		startInfoBuilder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!Utils.isFastDoubleClick()) {
					Uri smsToUri = Uri.parse("smsto:" + babyPhoneNum);
					Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
					mIntent.putExtra("sms_body", "家人安心定位下载地址：" + CacheManager.APK_URL);
					startActivity(mIntent);
				}
			}
		}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).show();
	}

}
