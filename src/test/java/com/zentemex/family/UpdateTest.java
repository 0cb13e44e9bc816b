/*
 * Tests the version check and APK download flow against the version record the backend serves.
 * freshProcess clears CacheManager's static settings before each test, so values from an earlier
 * test cannot satisfy the waits. Store.setVersion changes what the backend reports. The assertions
 * show that (40, 39) raises an offer the user can decline, while (41, 40) makes it forced.
 * Confirming the offer downloads the file and starts the package installer.
 */
package com.zentemex.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import backend.Store;

import com.zentemex.service.CacheManager;
import com.zentemex.service.UpdateManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateTest extends AppTest {
	@Before
	public void freshProcess() {
		CacheManager.APK_URL = CacheManager.POS_APK_URL = "";
		CacheManager.posVersion = CacheManager.systemMessageVer = CacheManager.helpMessageVer = 0;
	}

	/**
	 * Waits for any dialog to exist and returns the newest one; callers use it right after the
	 * action that should raise the offer.
	 */
	static AlertDialog offer() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void silentCheckStoresSettingsAndOffersNewer() {
		Robolectric.buildActivity(StartHelpActivity.class).setup();
		// helpMessageVer reaching 2 shows that the start-up check has stored its settings, so the
		// other values can be read.
		waitFor(() -> CacheManager.helpMessageVer == 2);
		assertEquals(Store.APK_URL, CacheManager.APK_URL);
		assertEquals(Store.POS_APK_URL, CacheManager.POS_APK_URL);
		assertEquals(5, CacheManager.posVersion);
		assertEquals(2, CacheManager.systemMessageVer);
		// With the default version, the silent check stores settings but shows neither an offer
		// nor a toast.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(toast());

		// The release note separates items with '+', and the dialog shows each item on its own
		// line.
		store.setVersion(40, 39, "新增定位方式+修复问题");
		Robolectric.buildActivity(StartHelpActivity.class).setup();
		AlertDialog offer = offer();
		assertEquals("版本更新", shadowOf(offer).getTitle());
		assertEquals("新增定位方式\n修复问题", shadowOf(offer).getMessage());
		assertEquals("以后再说", offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// Choosing 以后再说 just closes the offer.
		tap(offer.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertFalse(offer.isShowing());
	}

	@Test
	public void checkFromMoreSaysCurrent() {
		Activity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		tap(more.findViewById(R.id.checkUpdateInfoLinearLayout));
		waitFor(() -> toast() != null);
		assertEquals("已经是最新版本", toast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void forcedUpdateDownloadsAndInstalls() throws Exception {
		store.setVersion(41, 40, "必须升级");
		Activity start = Robolectric.buildActivity(StartHelpActivity.class).setup().get();
		AlertDialog offer = offer();
		assertEquals("您当前下载的版本太低了，必须升级才能正常使用", shadowOf(offer).getTitle());
		// In the forced case the later button is hidden and the dialog cannot be cancelled, so
		// only the positive button leads on.
		assertEquals(View.GONE, offer.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertFalse(shadowOf(offer).isCancelable());
		tap(offer.getButton(AlertDialog.BUTTON_POSITIVE));
		// Confirming replaces the offer with the download progress dialog.
		assertEquals("软件版本更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
		// The file lands at zentemex/an.apk in external storage. The install intent points at it
		// with a file URI and the APK MIME type.
		File apk = new File(Environment.getExternalStorageDirectory(), "zentemex/an.apk");
		assertEquals("placeholder family apk\n", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
		Intent install = shadowOf(start).getNextStartedActivity();
		assertEquals("file://" + apk, install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void aCancelledDownloadStartsAgainFromTheNextNotice() {
		store.setVersion(40, 39, "新版本");
		Activity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		UpdateManager manager = new UpdateManager(more);
		manager.checkUpdateInfo();
		tap(offer().getButton(AlertDialog.BUTTON_POSITIVE));
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		// Cancels the running download from its dialog.
		tap(download.getButton(AlertDialog.BUTTON_NEGATIVE));
		// Drains any install intent left by the cancelled download, so the wait below can only be
		// met by the second download.
		while (shadowOf(more).getNextStartedActivity() != null)
			; // the cancelled download may have finished first
		manager.checkUpdateInfo();
		// The new offer is told apart from the old progress dialog by identity.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != download);
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> shadowOf(more).peekNextStartedActivity() != null);
		assertEquals("application/vnd.android.package-archive", shadowOf(more).getNextStartedActivity().getType());
	}

	@Test
	public void failedDownloadSays() {
		Activity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		// A path with no stored file makes the download fail: the toast says 下载失败, the dialog
		// closes and no install starts.
		new UpdateManager(more).showDownloadDialog("http://api.example/d/down/none.apk", "none.apk");
		waitFor(() -> "下载失败".equals(toast()));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(more).getNextStartedActivity());
	}
}
