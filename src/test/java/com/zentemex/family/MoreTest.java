/*
 * Robolectric tests of the "more" menu and the pages it opens: each row's target activity, the
 * about version, the share chooser and the page loaded for the download row. They also cover the
 * feedback form's checks and storage, and the new mark on help tutorials that clears once a
 * tutorial is read. page() opens HelpWebActivity with an intent a screen started and returns the
 * URL its WebView last loaded; both the menu test and the help test use it.
 */
package com.zentemex.family;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import backend.Store;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zentemex.family.desk.DisclaimerActivity;
import com.zentemex.service.CacheManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MoreTest extends AppTest {
	/** The page HelpWebActivity shows for the intent, once opened. */
	static String page(Intent intent) {
		Activity web = Robolectric.buildActivity(HelpWebActivity.class, intent).setup().get();
		return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void moreRowsOpenTheirPages() {
		// The share text ends with CacheManager.APK_URL, so it is set to the store's value that
		// the assertion expects.
		CacheManager.APK_URL = Store.APK_URL;
		Activity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		Object[][] rows = { { R.id.mianzeLinearLayout, DisclaimerActivity.class },
				{ R.id.addProblemMsgLinearLayout, AddProblemMsgActivity.class },
				{ R.id.aboutusLinearLayout, AboutUsActivity.class }, { R.id.jiangliLinearLayout, JiangliActivity.class } };
		// Each row is tapped on the same screen, and the next started activity's class is compared
		// by name.
		for (Object[] row : rows) {
			tap(more.findViewById((Integer) row[0]));
			assertEquals(((Class<?>) row[1]).getName(), started(more));
		}
		Activity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		assertEquals("版本号：4.0", text(about, R.id.versionName));

		tap(more.findViewById(R.id.shareLinearLayout));
		Intent chooser = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the SEND intent that carries the share text.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("@家人安心定位" + Store.APK_URL));

		tap(more.findViewById(R.id.qitaLinearLayout));
		assertEquals("http://www.family-app.example/d/down/myapp.html", page(shadowOf(more).getNextStartedActivity()));
	}

	@Test
	public void feedbackReachesTheServer() {
		signIn("13800000001", "张三");
		Activity add = Robolectric.buildActivity(AddProblemMsgActivity.class).setup().get();
		assertEquals("13800000001", text(add, R.id.userNameEditText));
		// In order, the cases lack the QQ number, the phone, and the message, and the last is
		// complete; each gives its own toast.
		String[][] cases = { { "13800000001", "", "" }, { "", "12345", "" }, { "13800000001", "12345", "" },
				{ "13800000001", "12345", "定位不准" } };
		String[] said = { "请输入QQ号码", add.getString(R.string.input_phonenum_hit),
				add.getString(R.string.problem_msg_hit), add.getString(R.string.tijiao_success) };
		for (int i = 0; i < 4; i++) {
			UserTest.type(add, R.id.userNameEditText, cases[i][0]);
			UserTest.type(add, R.id.qqNumEditText, cases[i][1]);
			UserTest.type(add, R.id.msgEditText, cases[i][2]);
			tap(add.findViewById(R.id.buttonLinearLayout));
			// A successful submit finishes the screen later, so the wait comes before its toast is
			// read.
			if (i == 3)
				waitFor(add::isFinishing);
			assertEquals(said[i], toast());
			// i / 3 is 0 for the first three cases and 1 for the last, so only the complete form
			// is stored.
			assertEquals(i / 3, store.feedback().size());
		}
		// The phone and the QQ number are stored together in one string, with the message beside
		// them.
		assertArrayEquals(new String[] { "13800000001 QQ:12345", "定位不准" }, store.feedback().get(0));
	}

	@Test
	public void helpTutorialsLoseTheirNewMarkOnceRead() {
		// Opening the help screen records this version as read, as the next assertion checks.
		CacheManager.helpMessageVer = 2;
		ActivityController<HelpActivity> c = Robolectric.buildActivity(HelpActivity.class).setup();
		ListView list = ((PullToRefreshListView) c.get().findViewById(R.id.pull_refresh_list)).getRefreshableView();
		waitFor(() -> list.getAdapter() != null);
		assertEquals(2, CacheManager.getReadHelpMessageVer(context()));
		ListAdapter rows = list.getAdapter();
		assertEquals(2, rows.getCount());
		View first = rows.getView(0, null, list);
		assertEquals("如何添加家人", UserTest.text(first, R.id.nameTextView));
		assertEquals(View.VISIBLE, first.findViewById(R.id.hasNewImageView).getVisibility());

		tap(first);
		// Pausing and stopping stand in for the web page covering the list; on restart the list
		// rebuilds, so the read first row loses its mark and the unread second keeps it.
		c.pause().stop();
		String url = page(shadowOf(c.get()).getNextStartedActivity());
		assertTrue(url, url.startsWith("http://api.example/help/item1.html"));
		c.restart().resume();
		ListAdapter again = list.getAdapter();
		assertEquals(View.GONE, again.getView(0, null, list).findViewById(R.id.hasNewImageView).getVisibility());
		assertEquals(View.VISIBLE, again.getView(1, null, list).findViewById(R.id.hasNewImageView).getVisibility());
	}
}
