/*
 * Entry screen: if a phone number is cached it goes straight to DesktopActivity; otherwise it
 * shows an image carousel, starts an update check and a message fetch, and asks for a phone
 * number. Submitting runs getData on a worker thread, which asks the server whether the number is
 * registered and sends a result code to handler; handler closes the loading dialog and opens
 * registration or login, or shows a network error. phoneNum and userName are shared: the worker
 * writes them and handler reads them.
 */
package com.zentemex.family;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.zentemex.family.desk.DesktopActivity;
import com.zentemex.family.desk.DisclaimerActivity;
import com.zentemex.family.desk.LoadingDialog;
import com.zentemex.service.CacheManager;
import com.zentemex.service.GetMessageService;
import com.zentemex.service.UpdateManager;
import com.zentemex.utils.CustomerHttpClient;
import com.zentemex.utils.Utils;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

/**
 * 启动页面 判断是否有缓存的值
 * 
 */
public class StartHelpActivity extends MyActivity {

	/**
	 * Holds the cached number at start and the typed number after submit; getData encodes it and
	 * handler passes it to the next screen.
	 */
	String phoneNum;
	EditText phoneNumEditText;
	/**
	 * Set by getData only when the server reports the number as registered, and read by handler
	 * for case 1.
	 */
	String userName;

	private LoadingDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDialog = new LoadingDialog(StartHelpActivity.this, R.style.dialog);
		// 获取缓存的号码，跳转新的界面
		phoneNum = CacheManager.getPhoneNum(StartHelpActivity.this);
		if (!Utils.isNULL(phoneNum)) {
			// 如果有缓存，直接登陆
			Intent intent = new Intent(StartHelpActivity.this,
					DesktopActivity.class);
			startActivity(intent);
			// finish() removes this screen, so Back from the desktop does not return here.
			finish();
		} else {
			setContentView(R.layout.help_start);
			findViewById(R.id.mianzeLinearLayout).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (Utils.isFastDoubleClick()) {
								return;
							}

							startActivity(new Intent(StartHelpActivity.this,
									DisclaimerActivity.class));
						}
					});
			viewFlow = (ViewFlow) findViewById(R.id.viewflow);
			viewFlow.setAdapter(new ImageAdapter(this), 0);
			CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
			viewFlow.setFlowIndicator(indic);

			phoneNumEditText = (EditText) findViewById(R.id.phoneNumEditText);

			UpdateManager updateManager = new UpdateManager(this);
			// 检查软件更新
			UpdateManager.isAutoRunned = true;
			updateManager.checkUpdateInfo();
			// 开始获取通知信息
			GetMessageService mService = new GetMessageService();
			mService.getMessage(this);
			findViewById(R.id.button).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					phoneNum = phoneNumEditText.getText().toString().trim();
					// Only the length is checked: "1234567" is rejected, and any text of eight or
					// more characters is sent, digits or not.
					if (phoneNum.length() < 8) {
						Utils.show(StartHelpActivity.this, "请输入您的真实的手机号");
					} else {
						//获取数据
						new Thread(getData).start();
						// Shown after the thread starts; handler dismisses it for every result, so
						// it always closes once getData finishes.
						mDialog.show();
					}
				}
			});
		}
	}

	/**
	 * Runs on its own thread; it never touches views directly but passes 0 (not registered), 1
	 * (registered) or 2 (unknown status or any exception) to handler.
	 */
	Runnable getData = new Runnable() {

		@Override
		public void run() {
			try {
				String s = CustomerHttpClient
						.get("http://j.app-server.example/jsp/userIsExist.jsp?phoneNum="
								+ URLEncoder.encode(phoneNum, "UTF-8"), 5000);
				JSONObject json = new JSONObject(s);
				String status = json.getString("status");
				// 0 为手机号没有注册，跳转到注册界面
				// 1为手机号注册，跳转到登陆界面
				if ("0".equals(status)) {
					handler.sendEmptyMessage(0);
				} else if ("1".equals(status)) {
					// Stored before the message is sent, so handler already sees it when it
					// handles case 1.
					userName = json.getString("userName");
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(2);
			}
		}
	};
	/**
	 * Built in a field initializer on the main thread, so handleMessage runs there and may change
	 * the UI.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mDialog.dismiss();
			switch (msg.what) {
			case 0:
				// 跳转到注册
				Intent intent = new Intent(StartHelpActivity.this,
						RegisterActivity.class);
				intent.putExtra("phoneNum", phoneNum);
				startActivity(intent);
				finish();
				break;
			case 1: {
				// 跳转到登陆页面
				Intent intent1 = new Intent(StartHelpActivity.this,
						LoginActivity.class);
				intent1.putExtra("phoneNum", phoneNum);
				intent1.putExtra("userName", userName);
				startActivity(intent1);
				finish();
			}
				break;
			// The screen stays open so the user can submit again.
			case 2:
				Utils.show(StartHelpActivity.this, R.string.nonet);
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	private ViewFlow viewFlow;

	/**
	 * The carousel pages, in order; ImageAdapter.getCount returns their number, 4.
	 */
	private static final int[] ids = { R.drawable.s2, R.drawable.s3,
			R.drawable.s4, R.drawable.s5 };

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		viewFlow.onConfigurationChanged(newConfig);
	}

	class ImageAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ImageAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return ids.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused and only its image is replaced, so each page inflates the
			// layout at most once.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_help_image,
						null);
			}
			((ImageView) convertView.findViewById(R.id.imgView))
					.setImageResource(ids[position]);
			return convertView;
		}
	}
}
