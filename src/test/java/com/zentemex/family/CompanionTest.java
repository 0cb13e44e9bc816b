/*
 * Exercises the companion location service's three screens against the test backend. The setup
 * screen demands three consents, then downloads and starts the installer. The status screen
 * compares the installed package version with the latest, starts the companion's background
 * service, and offers upgrade and uninstall. The upload-settings screen validates its times and
 * sends the chosen options to that service as intent extras. install() plays the package manager's
 * side by registering the package at a given versionCode. downloaded() checks the downloaded file
 * and the installer intent. Before any screen is built, the tests set the static CacheManager
 * fields those screens read.
 */
package com.zentemex.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import backend.Store;

import com.zentemex.service.CacheManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class CompanionTest extends AppTest {
	/**
	 * ME is the signed-in number; POS is the companion's package name, reused for its service
	 * component and the uninstall URI.
	 */
	static final String ME = "13800000001", POS = "com.zentemex.pos";

	/**
	 * Registers the companion in the shadow package manager with one main activity and the given
	 * versionCode; the tests use 4 against 5 to produce the "update available" and "already
	 * latest" states.
	 */
	static void install(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = POS;
		info.versionCode = versionCode;
		ActivityInfo main = new ActivityInfo();
		main.packageName = POS;
		main.name = POS + ".MainActivity";
		info.activities = new ActivityInfo[] { main };
		shadowOf(context().getPackageManager()).installPackage(info);
	}

	/** Waits for the download dialog's file and returns the installer intent the app then starts. */
	static Intent downloaded(android.app.Activity activity, String name) throws Exception {
		// The download is expected under a zentemex folder in external storage, named as the
		// caller says.
		File apk = new File(Environment.getExternalStorageDirectory(), "zentemex/" + name);
		// The download runs in the background, so this polls until the installer activity has been
		// started; peek leaves that intent queued for getNextStartedActivity below.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// The file must hold exactly the placeholder body the store serves, so a partial or wrong
		// download fails here.
		assertEquals("placeholder pos apk\n", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + apk, install.getDataString());
		return install;
	}

	@Test
	public void installTheCompanion() throws Exception {
		signIn(ME, "张三");
		// Points the download at the store's APK URL so the download dialog fetches from the test
		// backend.
		CacheManager.POS_APK_URL = Store.POS_APK_URL;
		ActivityController<SettingAPK1Activity> c = Robolectric.buildActivity(SettingAPK1Activity.class).setup();
		SettingAPK1Activity setup = c.get();
		String[] refusals = { "请勾选 我同意家人可以发起短信'在哪'来开启我的网络并获取我的定位。",
				"请勾选 我同意家人可以发起网络指令来查看我的位置。", "请勾选 我同意后台定位服务开机可以自动运行开启。" };
		int[] boxes = { R.id.checkBox1, R.id.checkBox2, R.id.checkBox3 };
		// Each tap with a consent missing toasts the refusal for the first unchecked box; checking
		// boxes in order shows each refusal in turn (i=0 all unchecked gives the first text, then
		// box 1 is ticked and i=1 gives the second).
		for (int i = 0; i < 3; i++) {
			tap(setup.findViewById(R.id.buttonLinearLayout));
			assertEquals(refusals[i], toast());
			((CheckBox) setup.findViewById(boxes[i])).setChecked(true);
		}
		// With all three boxes checked, the tap asks for confirmation of the download size instead
		// of refusing.
		tap(setup.findViewById(R.id.buttonLinearLayout));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("安装了定位服务后，才能被家人定位，当前安装包大约0.8M，您确认安装？", shadowOf(ask).getMessage());
		tap(ask.getButton(AlertDialog.BUTTON_POSITIVE));
		// The positive answer replaces the question with a progress dialog titled as downloading.
		assertEquals("正在下载", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		downloaded(setup, "pos.apk");

		install(5);
		// Installing alone is not noticed; the screen checks for the package when it resumes, then
		// toasts success and finishes.
		c.pause().resume();
		assertEquals("安装定位服务成功", toast());
		assertTrue(setup.isFinishing());
		// The server-side hasOpne flag is set by a background request, hence the wait; the
		// reported version is then checked as stored.
		waitFor(() -> store.user(ME).hasOpne == 1);
		assertEquals(39, store.user(ME).version);
	}

	@Test
	public void statusUpdateAndUninstall() throws Exception {
		signIn(ME, "张三");
		store.user(ME).hasOpne = 1;
		CacheManager.POS_APK_URL = Store.POS_APK_URL;
		// The latest version is fixed at 5 while the installed package is 4, so the screen must
		// offer an upgrade.
		CacheManager.posVersion = 5;
		install(4);
		Application app = (Application) context();
		SettingAPK2Activity status = Robolectric.buildActivity(SettingAPK2Activity.class).setup().get();
		// No running service is registered yet, so the status reads as not started and the screen
		// starts the companion's BackService itself, passing the user's number.
		assertEquals("定位服务还未被开启", text(status, R.id.statusTextView));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(new ComponentName(POS, POS + ".BackService"), service.getComponent());
		assertEquals(ME, service.getStringExtra("phoneNum"));
		assertEquals("4", text(status, R.id.posVersionTextView));
		assertEquals("最新版本号为5,请尽快更新升级", text(status, R.id.isNewVersionTextView));

		tap(status.findViewById(R.id.upVersionLinearLayout));
		downloaded(status, "pos.apk");

		install(5);
		// Fakes a running BackService, and clears the started-service log so the refresh below can
		// be shown to start nothing.
		RunningServiceInfo running = new RunningServiceInfo();
		running.service = new ComponentName(POS, POS + ".BackService");
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Arrays.asList(running));
		shadowOf(app).clearStartedServices();
		tap(status.findViewById(R.id.btn_rightTop));
		// After the refresh the screen sees the running service and installed version 5, and no
		// longer starts the service.
		assertEquals("定位服务处于正常运行中...", text(status, R.id.statusTextView));
		assertEquals("已经是最新版本", text(status, R.id.isNewVersionTextView));
		assertEquals(null, shadowOf(app).getNextStartedService());

		tap(status.findViewById(R.id.buttonLinearLayout));
		assertEquals(SettingUpdatePosActivity.class.getName(), started(status));
		tap(status.findViewById(R.id.button2LinearLayout));
		// The uninstall row asks the system to delete the package via ACTION_DELETE on a package:
		// URI.
		Intent delete = shadowOf(status).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:" + POS, delete.getDataString());

		// Once the package is gone, a refresh toasts that it was uninstalled, finishes the screen,
		// and resets hasOpne on the server in the background.
		shadowOf(app.getPackageManager()).deletePackage(POS);
		tap(status.findViewById(R.id.btn_rightTop));
		assertEquals("定位服务已经卸载", toast());
		assertTrue(status.isFinishing());
		waitFor(() -> store.user(ME).hasOpne == 0);
	}

	@Test
	public void uploadSettingsGoToTheService() {
		signIn(ME, "张三");
		install(5);
		Application app = (Application) context();
		SettingUpdatePosActivity set = Robolectric.buildActivity(SettingUpdatePosActivity.class).setup().get();
		// Without VIP the frequency choices start disabled.
		for (int r : new int[] { R.id.radio5, R.id.radio10, R.id.radio30 })
			assertFalse(set.findViewById(r).isEnabled());
		((CheckBox) set.findViewById(R.id.isOpenPosCheckBox)).setChecked(true);
		((RadioGroup) set.findViewById(R.id.selectTimeRadioGroup)).check(R.id.customTimeRadio);
		// Each case is start hour, start minute, end hour, end minute, expected toast: 20:00 to
		// 8:00 fails ordering, "3o" fails parsing, and 7:30 to 21:00 succeeds; every case retypes
		// all four fields.
		String[][] cases = { { "20", "0", "8", "0", "起始时间应小于终止时间" }, { "7", "3o", "21", "0", "自定义上传时间格式出错，请正确填写" },
				{ "7", "30", "21", "0", "开启成功" } };
		int[] fields = { R.id.startTimeHourEditText, R.id.startTimeMuniteEditText, R.id.endTimeHourEditText,
				R.id.endTimeMuniteEditText };
		for (String[] k : cases) {
			for (int i = 0; i < 4; i++)
				UserTest.type(set, fields[i], k[i]);
			tap(set.findViewById(R.id.buttonLinearLayout));
			assertEquals(k[4], toast());
		}
		assertTrue(set.isFinishing());
		Intent sent = shadowOf(app).getNextStartedService();
		assertEquals(POS + ".BackService", sent.getComponent().getClassName());
		// Packs the extras into one string. endMunite defaults to -1 so a missing extra cannot
		// pass as 0, and the " PINCI" key (leading space as the app uses it) carries 60 when no
		// frequency was chosen.
		assertEquals("true custom_MODE 7:30-21:0 60", sent.getBooleanExtra("isOpenPos", false) + " "
				+ sent.getStringExtra("TIMEMODE") + " " + sent.getIntExtra("startHour", 0) + ":"
				+ sent.getIntExtra("startMunite", 0) + "-" + sent.getIntExtra("endHour", 0) + ":"
				+ sent.getIntExtra("endMunite", -1) + " " + sent.getIntExtra(" PINCI", 0));

		// VIP ends one day (86400 s) after now.
		store.giveVip(ME, (int) (System.currentTimeMillis() / 1000) + 86400);
		UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
		// Opening the account screen and waiting for VIP loads the new status into the app before
		// the settings screen is rebuilt.
		waitFor(() -> text(user, R.id.VIPTypeTextView).equals("VIP"));
		set = Robolectric.buildActivity(SettingUpdatePosActivity.class).setup().get();
		// The rebuilt screen restores the custom time mode saved by the earlier success.
		assertEquals(R.id.customTimeRadio, ((RadioGroup) set.findViewById(R.id.selectTimeRadioGroup)).getCheckedRadioButtonId());
		set.findViewById(R.id.radio5).performClick();
		tap(set.findViewById(R.id.buttonLinearLayout));
		assertEquals(5, shadowOf(app).getNextStartedService().getIntExtra(" PINCI", 0));
		set = Robolectric.buildActivity(SettingUpdatePosActivity.class).setup().get();
		// The 5 frequency just sent is saved and preselected on the next open.
		assertEquals(R.id.radio5, ((RadioGroup) set.findViewById(R.id.selectPinciRadioGroup)).getCheckedRadioButtonId());

		((CheckBox) set.findViewById(R.id.isOpenPosCheckBox)).setChecked(false);
		tap(set.findViewById(R.id.buttonLinearLayout));
		assertEquals("已经成功关闭自动上传", toast());
		// Unchecking sends isOpenPos=false; the default true proves the extra was really sent as
		// false.
		assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("isOpenPos", true));
	}
}
