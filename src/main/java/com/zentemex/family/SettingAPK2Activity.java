/*
 * Shows the state of the location service: whether its background service is running, whether its
 * package is installed, its version compared with CacheManager.posVersion, and whether it is a
 * system application. show() gathers all of this and runs from onCreate, onResume and the refresh
 * button. Because of that, the labels update after the user returns from the update, uninstall or
 * download screens. When the package is no longer installed, show() reports this through
 * SendUrlService and closes the screen.
 */
package com.zentemex.family;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zentemex.family.desk.LoadingDialog;
import com.zentemex.service.CacheManager;
import com.zentemex.service.SendUrlService;
import com.zentemex.service.StartService;
import com.zentemex.service.UpdateManager;
import com.zentemex.utils.Utils;

/**
 * 定位服务状态
 */
public class SettingAPK2Activity extends BaseActivity {
	TextView statusTextView;
	TextView posVersionTextView;
	TextView isNewVersionTextView;
	private TextView chanageSystemTextView;

	private LoadingDialog mDialog;

	UpdateManager mUpdateManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.setting_apk2);
		initHead();

		mUpdateManager = new UpdateManager(SettingAPK2Activity.this);
		mDialog = new LoadingDialog(this, R.style.dialog);

		statusTextView = (TextView) findViewById(R.id.statusTextView);
		posVersionTextView = (TextView) findViewById(R.id.posVersionTextView);
		isNewVersionTextView = (TextView) findViewById(R.id.isNewVersionTextView);
		chanageSystemTextView = (TextView) findViewById(R.id.chanageSystemTextView);

		findViewById(R.id.buttonLinearLayout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastDoubleClick())
					return;
				startActivity(new Intent(SettingAPK2Activity.this, SettingUpdatePosActivity.class));
			}
		});

		findViewById(R.id.button2LinearLayout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastDoubleClick())
					return;
				// Opens the system uninstall prompt for the package. The outcome is picked up by
				// show() in onResume, which closes this screen once the package is gone.
				Uri packageURI = Uri.parse("package:" + StartService.ctrtrte);
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
				startActivity(uninstallIntent);
			}
		});
		findViewById(R.id.upVersionLinearLayout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastDoubleClick())
					return;
				// Downloads the package as pos.apk through UpdateManager, the same way the install
				// screen does; the new version number appears after the next show().
				mUpdateManager.showDownloadDialog(CacheManager.POS_APK_URL, "pos.apk");
			}
		});

		show();

	}

	@Override
	protected void initHead() {
		super.initHead();

		headTextView.setText("定位服务端开启状态");
		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingAPK2Activity.this.finish();
			}
		});
		rightTopButton.setVisibility(View.VISIBLE);
		rightTopButton.setText(R.string.refresh);
		rightTopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		show();
	}

	private void show() {
		// When the service is not running, show() also tries to start it through StartService, so
		// a refresh both reports and restarts. The label shows the state from before that attempt.
		boolean isRunning = Utils.isServiceRunning(SettingAPK2Activity.this, "com.zentemex.pos.BackService");
		if (isRunning) {
			statusTextView.setText("定位服务处于正常运行中...");
			statusTextView.setTextColor(getResources().getColor(R.color.TextColorBlue));
		} else {
			statusTextView.setText("定位服务还未被开启");
			statusTextView.setTextColor(getResources().getColor(R.color.red));
			StartService.startBackService(SettingAPK2Activity.this);
		}

		boolean isInstall = Utils.isExistPackage(SettingAPK2Activity.this, StartService.ctrtrte);
		// When the package is uninstalled, show() reports isInstall as false with the stored phone
		// number and finishes, leaving the version labels unset.
		if (!isInstall) {
			Utils.show(SettingAPK2Activity.this, "定位服务已经卸载");
			new SendUrlService().updateVerAndIsOpen(CacheManager.getPhoneNum(SettingAPK2Activity.this), isInstall, SettingAPK2Activity.this);
			SettingAPK2Activity.this.finish();
		} else {
			int versionCnt = Utils.getVersionCode(SettingAPK2Activity.this, StartService.ctrtrte);
			posVersionTextView.setText("" + versionCnt);
			// Example: installed version 3 with posVersion 5 shows the update prompt naming 5;
			// version 5 or higher shows that it is up to date.
			if (versionCnt >= CacheManager.posVersion) {
				isNewVersionTextView.setText("已经是最新版本");
			} else {
				isNewVersionTextView.setText("最新版本号为" + CacheManager.posVersion + ",请尽快更新升级");
			}
		}

		// Only the label text changes here; nothing in this method makes the package a system
		// application.
		boolean isSys = Utils.isSystemApplication(SettingAPK2Activity.this, StartService.ctrtrte);
		if (isSys) {
			chanageSystemTextView.setText("手机定位服务已经是系统应用");
		} else {
			chanageSystemTextView.setText("手机定位服务变为系统应用");
		}
	}
}
