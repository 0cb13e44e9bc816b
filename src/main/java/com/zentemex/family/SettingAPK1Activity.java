/*
 * Requires three consent checkboxes before downloading the location-service package, then asks for
 * confirmation before UpdateManager downloads it as pos.apk. The checkboxes are tested in order,
 * and the first unchecked one shows its own message. onResume checks whether the package named by
 * StartService.ctrtrte is installed. Once it is, onResume reports the new state through
 * SendUrlService with the stored phone number and closes the screen, so coming back from the
 * installer ends this flow.
 */
package com.zentemex.family;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.zentemex.service.CacheManager;
import com.zentemex.service.SendUrlService;
import com.zentemex.service.StartService;
import com.zentemex.service.UpdateManager;
import com.zentemex.utils.Utils;

/**
 * 安装apk
 */
public class SettingAPK1Activity extends BaseActivity {
	CheckBox checkBox1;
	CheckBox checkBox2;
	CheckBox checkBox3;
	/**
	 * Created once in onCreate and reused for every confirmed download.
	 */
	private UpdateManager mUpdateManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.setting_apk);

		this.initHead();

		mUpdateManager = new UpdateManager(SettingAPK1Activity.this);

		checkBox1 = (CheckBox) findViewById(R.id.checkBox1);
		checkBox2 = (CheckBox) findViewById(R.id.checkBox2);
		checkBox3 = (CheckBox) findViewById(R.id.checkBox3);

		findViewById(R.id.buttonLinearLayout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// All three consents are required: with only the first two checked, the third
				// message is shown and nothing is downloaded.
				if (!checkBox1.isChecked()) {
					Utils.show(SettingAPK1Activity.this, "请勾选 我同意家人可以发起短信'在哪'来开启我的网络并获取我的定位。");
					return;
				}
				if (!checkBox2.isChecked()) {
					Utils.show(SettingAPK1Activity.this, "请勾选 我同意家人可以发起网络指令来查看我的位置。");
					return;
				}
				if (!checkBox3.isChecked()) {
					Utils.show(SettingAPK1Activity.this, "请勾选 我同意后台定位服务开机可以自动运行开启。");
					return;
				}

				Builder builder = new Builder(SettingAPK1Activity.this);
				builder.setTitle("提醒");
				builder.setMessage("安装了定位服务后，才能被家人定位，当前安装包大约0.8M，您确认安装？");
				builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mUpdateManager.showDownloadDialog(CacheManager.POS_APK_URL, "pos.apk");

					}
				});
				// Cancel only closes the dialog; the checkboxes keep their state for the next
				// attempt.
				builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}

	@Override
	protected void initHead() {
		super.initHead();

		headTextView.setText("安装云上定位服务");
		leftTopButton.setVisibility(View.VISIBLE);
		leftTopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingAPK1Activity.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs on first open, so if the package is already installed, the screen
		// reports success and closes at once.
		boolean isInstall = Utils.isExistPackage(SettingAPK1Activity.this, StartService.ctrtrte);
		if (isInstall) {
			Utils.show(SettingAPK1Activity.this, "安装定位服务成功");
			new SendUrlService().updateVerAndIsOpen(CacheManager.getPhoneNum(SettingAPK1Activity.this), isInstall, SettingAPK1Activity.this);
			SettingAPK1Activity.this.finish();
		}
	}

}
