/*
 * Hosts the main screen: a FlipperLayout holding the Desktop view, the MainMap view and an empty
 * TextView, in that order. onCreate builds the views, wires listeners and registers a battery
 * receiver, then a one-shot timer hands off to handler for startup work. That work checks for
 * updates, starts push, reports the push registration id and requests the user's data. When the
 * data arrives, getMyUserHandler stores it and refreshes the desktop. Back key, open() and the
 * exit dialog drive the flipper state, and the lifecycle callbacks forward to MainMap.
 */
package com.zentemex.family.desk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zentemex.family.R;
import com.zentemex.family.SettingAPK1Activity;
import com.zentemex.family.SettingAPK2Activity;
import com.zentemex.family.TongjiActivity;
import com.zentemex.map.DemoApplication;
import com.zentemex.service.BatteryLevelReceiver;
import com.zentemex.service.CacheManager;
import com.zentemex.service.GetMessageService;
import com.zentemex.service.GetUserInfoService;
import com.zentemex.service.SendUrlService;
import com.zentemex.service.StartService;
import com.zentemex.service.UpdateJiguangIdService;
import com.zentemex.service.UpdateManager;
import com.zentemex.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DesktopActivity extends TongjiActivity implements
		FlipperLayout.OnOpenListener {
	private FlipperLayout mRoot;
	private Desktop mDesktop;
	private MainMap mainMap;
	private LoadingDialog mDialog;
	private DemoApplication mApplication;
	String phoneNum;
	/**
	 * Static, so the receiver outlives one activity instance; onDestroy unregisters it and sets it
	 * to null.
	 */
	public static BatteryLevelReceiver batteryLevelReceiver;
	private IntentFilter intentFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mApplication = (DemoApplication) getApplication();
		mRoot = new FlipperLayout(this);
		mDialog = new LoadingDialog(this, R.style.dialog);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mRoot.setLayoutParams(params);

		// Both panes receive this activity as listener and host, so they can call back into
		// open(), the loading dialog and startSettingApkIntent().
		mDesktop = new Desktop(mApplication, this, this);
		mainMap = new MainMap(mApplication, this, this);

		mRoot.addView(mDesktop.getView(), params);
		mRoot.addView(mainMap.getView(), params);
		mRoot.addView(new TextView(this), params);

		setContentView(mRoot);

		setListener();
		
		//获取手机号
		phoneNum = CacheManager.getPhoneNum(this);

		// Waits 100 ms, then posts message 1 to handler, so the startup work runs on the main
		// thread after onCreate has returned. The task cancels its own timer, so it runs only
		// once.
		final Timer backTimer = new Timer();
		backTimer.schedule(new TimerTask() {
			public void run() {
				backTimer.cancel();// 只跑这一次，结束计时线程
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		}, 100);
	}

	/**
	 * Created in a field initializer on the main thread, so handleMessage runs there; msg.what is
	 * not checked.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The static flag limits the update check and message fetch to once per process, even
			// when the activity is recreated.
			if (UpdateManager.isAutoRunned == false) {
				UpdateManager updateManager = new UpdateManager(
						DesktopActivity.this);
				updateManager.checkUpdateInfo();
				new GetMessageService().getMessage(DesktopActivity.this);
				UpdateManager.isAutoRunned = true;
			}

			// 启动极光推送
			CacheManager.startPushService(DesktopActivity.this);

			JPushInterface.setDebugMode(false);
			JPushInterface.init(DesktopActivity.this);

			String regId = JPushInterface
					.getRegistrationID(DesktopActivity.this);
			// The push id is sent only when both the cached phone number and the registration id
			// are non-empty; the first init may not have an id yet.
			if (!Utils.isNULL(phoneNum) && !Utils.isNULL(regId)) {
				new UpdateJiguangIdService().update(phoneNum, regId, DesktopActivity.this);
			}
			// 获取自己的个人信息
			new GetUserInfoService().getMyUserData(phoneNum,
					DesktopActivity.this, getMyUserHandler);

			mainMap.init();
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Only what == 0 is acted on: msg.obj is cast to the user JSONObject, stored in the
	 * application, and the desktop is redrawn. Any other code is ignored.
	 */
	public Handler getMyUserHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mApplication.setMyUser((JSONObject) msg.obj, DesktopActivity.this);
				mDesktop.show();
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Chooses the settings screen by whether the package named in StartService.ctrtrte is
	 * installed: SettingAPK1Activity if absent, SettingAPK2Activity if present.
	 */
	public void startSettingApkIntent() {
		boolean isExist = Utils.isExistPackage(DesktopActivity.this,
				StartService.ctrtrte);
		if (!isExist) {
			Intent installIntent = new Intent(DesktopActivity.this,
					SettingAPK1Activity.class);
			startActivity(installIntent);
		} else {
			Intent installIntent = new Intent(DesktopActivity.this,
					SettingAPK2Activity.class);
			startActivity(installIntent);
		}
	}

	private void setListener() {
		mainMap.setOnOpenListener(this);
		mDesktop.setOnChangeViewListener(new Desktop.onChangeViewListener() {

			@Override
			public void onChangeView(int type) {
				switch (type) {
				case View_Util.MAIN_MAP:
					// MAIN_MAP is the only view type handled; it closes the flipper onto the map
					// view.
					mRoot.close(mainMap.getView());
					break;
				}
			}
		});
		//监听电量改变的广播接收器
		if(batteryLevelReceiver==null||intentFilter==null){
			batteryLevelReceiver = new BatteryLevelReceiver();
			intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);	
		}
		// setListener runs once from onCreate, and intentFilter is an instance field, so each new
		// activity builds a fresh receiver and filter before registering.
		registerReceiver(batteryLevelReceiver, intentFilter);

	}

	/**
	 * Back always counts as handled: in screen state 0 it opens the flipper, in any other state it
	 * asks whether to exit.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mRoot.getScreenState() == 0) {
				mRoot.open();
			} else {
				outDialog();
			}
			handled = true;
		}

		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	public void outDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您确定要退出吗?");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					// Confirming finishes the activity, then kills this process and exits, which
					// ends every component in it.
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						DesktopActivity.this.finish();
						android.os.Process
								.killProcess(android.os.Process.myPid());
						System.exit(0);
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	/**
	 * Unlike the back key, this does nothing outside state 0.
	 */
	public void open() {
		if (mRoot.getScreenState() == 0) {
			mRoot.open();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mainMap != null)
			mainMap.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets the desktop's chosen id before show() redraws it.
		Desktop.mChooesId = 0;
		if (mDesktop != null) {
			mDesktop.show();
		}
		
		// Checked on every resume; the server is told only when the package is absent, with
		// isExist passed as false.
		boolean isExist = Utils.isExistPackage(DesktopActivity.this,
				StartService.ctrtrte);
		if (!isExist) {
			SendUrlService sendUrlService = new SendUrlService();
			sendUrlService.updateVerAndIsOpen(phoneNum, isExist, this);
		}
		
		if (mainMap != null)
			mainMap.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Errors during teardown, such as unregistering a receiver that is not registered, are
		// logged rather than thrown.
		try {
			if (mainMap != null)
				mainMap.onDestroy();
			if (batteryLevelReceiver != null) {
				unregisterReceiver(batteryLevelReceiver);
			    batteryLevelReceiver = null;
			    intentFilter = null;
			}
		} catch (Exception e) {
			Log.e("onDestroy",e.toString());
		}
	}

	public void showLoadingDialog() {
		if (mDialog != null)
			mDialog.show();
	}

	public void hideLoadingDialog() {
		if (mDialog != null)
			mDialog.dismiss();
	}

}
