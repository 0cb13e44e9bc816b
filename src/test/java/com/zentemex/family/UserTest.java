/*
 * Covers the account screens against the backend store: viewing credits, VIP and photo, editing
 * name, mail, photo and password, buying, rating, logging out and the paged cost history. Tests
 * write state straight into the store, such as credits, a VIP end, a photo URL or costs. They then
 * refresh or open a screen and wait for the progress bar to hide or the expected text to appear,
 * because requests finish off the main thread. type fills an EditText by id, and busy reports a
 * visible progressBar.
 */
package com.zentemex.family;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.Store;

import com.alipay.sdk.pay.demo.BuyActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zentemex.family.desk.CostDetialActivity;
import com.zentemex.service.SendUrlService;
import com.zentemex.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UserTest extends AppTest {
	static final String ME = "13800000001";

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * A visible progressBar means a request is in flight, so tests wait for it to hide before
	 * reading fields.
	 */
	static boolean busy(Activity a) {
		return a.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE;
	}

	@Test
	public void accountShowsCreditsVipPhotoAndRefreshes() {
		// no account stored: the screen opens, and a refresh asks for nothing
		UserActivity none = Robolectric.buildActivity(UserActivity.class).setup().get();
		tap(none.findViewById(R.id.btn_rightTop));
		assertFalse(busy(none));
		signIn(ME, "张三");
		UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
		waitFor(() -> !busy(user));
		assertEquals(ME, text(user, R.id.phoneNumTextView));
		assertEquals("张三", text(user, R.id.userNameTextView));
		// A new account starts with 0 credits as an ordinary user (普通用户). picTextView stays
		// visible while there is no photo.
		assertEquals("0", text(user, R.id.userTimes_tv));
		assertEquals("普通用户", text(user, R.id.VIPTypeTextView));
		assertEquals(View.VISIBLE, user.findViewById(R.id.picTextView).getVisibility());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// Refreshing while credits are 0 raises a dialog whose message is the times_up_bug string.
		tap(user.findViewById(R.id.btn_rightTop));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(user.getString(R.string.times_up_bug),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// The VIP end is in Unix seconds, 30 × 86400 s from now, and the screen must show it
		// formatted by Utils.UTCTimeToString.
		int until = (int) (System.currentTimeMillis() / 1000) + 30 * 86400;
		store.giveCredits(ME, 5);
		store.giveVip(ME, until);
		store.user(ME).photoUrl = "http://api.example/photo/me.png";
		tap(user.findViewById(R.id.btn_rightTop));
		// The test waits on the VIP label alone, since the count, end time and photo come back in
		// the same refresh.
		waitFor(() -> text(user, R.id.VIPTypeTextView).equals("VIP"));
		assertEquals("5", text(user, R.id.userTimes_tv));
		assertEquals(Utils.UTCTimeToString(until, "yyyy-MM-dd HH:mm"), text(user, R.id.VIPTimeTextView));
		assertEquals(View.GONE, user.findViewById(R.id.picTextView).getVisibility());
	}

	@Test
	public void editNameAndMail() {
		// With no one signed in, the editor finishes as soon as it opens.
		assertTrue(Robolectric.buildActivity(EditorUserActivity.class).setup().get().isFinishing());
		// signIn returns the stored user, so the old mail is set on it directly.
		signIn(ME, "张三").email = "old@example.com";
		EditorUserActivity edit = Robolectric.buildActivity(EditorUserActivity.class).setup().get();
		assertEquals("张三", text(edit, R.id.userNameEditText));
		// A name made of one space counts as empty. The save is refused with a toast, no request
		// starts and the stored mail stays as it was.
		type(edit, R.id.userNameEditText, " ");
		type(edit, R.id.eMailEditText, "zhang@example.com");
		tap(edit.findViewById(R.id.registerButtonLinearLayout));
		assertEquals("请输入您的真实名字或者昵称，方便家人识别出您", toast());
		assertTrue(!busy(edit) && store.user(ME).email.equals("old@example.com"));

		type(edit, R.id.userNameEditText, "李四");
		// A mail without @ only draws a warning toast. The save still goes ahead, storing the new
		// name and an empty mail.
		type(edit, R.id.eMailEditText, "li.example.com");
		tap(edit.findViewById(R.id.registerButtonLinearLayout));
		assertTrue(ShadowToast.showedToast("请正确输入邮箱格式，如：123456@qq.com"));
		waitFor(edit::isFinishing);
		assertEquals("已经保存成功", toast());
		assertEquals("李四", store.user(ME).userName);
		assertEquals("", store.user(ME).email);
	}

	@Test
	public void changePhotoUploadsTheCroppedPicture() throws Exception {
		signIn(ME, "张三");
		EditorUserActivity edit = Robolectric.buildActivity(EditorUserActivity.class).setup().get();
		// Tapping the photo area starts a GET_CONTENT pick, and returning a picked image starts
		// the crop request.
		tap(edit.findViewById(R.id.editorUserLinearLayout));
		IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop asks for 240-pixel output, matching the 240×240 bitmap returned as its result.
		assertEquals(240, crop.intent.getIntExtra("outputX", 0));
		shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)));
		assertEquals(View.GONE, edit.findViewById(R.id.picTextView).getVisibility());
		// The cropped picture is written to cococome/faceImage.png; bytes 1 to 3 of any PNG file
		// read PNG.
		File png = new File(Environment.getExternalStorageDirectory(), "cococome/faceImage.png");
		byte[] bytes = Files.readAllBytes(png.toPath());
		assertEquals("PNG", new String(bytes, 1, 3, "US-ASCII"));

		// Saving uploads the picture and stores a URL of the form photo/<phone>_..., and reading
		// that URL must give back the same bytes.
		tap(edit.findViewById(R.id.registerButtonLinearLayout));
		waitFor(edit::isFinishing);
		String url = store.user(ME).photoUrl;
		assertTrue(url, url.startsWith("http://api.example/photo/" + ME + "_"));
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
		// A freshly opened account screen finds the photo URL and hides picTextView.
		UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
		assertEquals(View.GONE, user.findViewById(R.id.picTextView).getVisibility());
	}

	@Test
	public void changePassword() {
		signIn(ME, "张三");
		EditPasswordActivity edit = Robolectric.buildActivity(EditPasswordActivity.class).setup().get();
		// The two empty fields are caught on the screen, each with its own toast. Only the third
		// tap, with both fields filled, reaches the server, which rejects the old password.
		View ok = edit.findViewById(R.id.buttonLinearLayout);
		tap(ok);
		assertEquals("请输入原密码", toast());
		type(edit, R.id.oldPasswordEditText, "654321");
		tap(ok);
		assertEquals("请输入新密码", toast());
		type(edit, R.id.newPasswordEditText, "abc");
		tap(ok);
		waitFor(() -> !busy(edit));
		assertEquals("原密码错误，请使用找回密码功能或联系客服修改密码。", toast());
		// The test expects 123456 to be ME's current password, so this attempt succeeds.
		type(edit, R.id.oldPasswordEditText, "123456");
		tap(ok);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("修改密码成功,新密码为：abc", shadowOf(done).getMessage().toString());
		assertEquals("abc", store.user(ME).password);
		passwordsStayOutOfUrls();
		tap(done.getButton(AlertDialog.BUTTON_POSITIVE));
		// Confirming the success dialog closes the editor.
		assertTrue(edit.isFinishing());
	}

	@Test
	public void buyRateAndLogOut() {
		signIn(ME, "张三");
		UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
		waitFor(() -> !busy(user));
		tap(user.findViewById(R.id.buyLinearLayout));
		// The buy entry opens BuyActivity directly.
		Intent buy = shadowOf(user).getNextStartedActivity();
		assertEquals(BuyActivity.class.getName(), buy.getComponent().getClassName());

		tap(user.findViewById(R.id.jiangliLinearLayout));
		assertEquals(JiangliActivity.class.getName(), started(user));
		Activity rate = Robolectric.buildActivity(JiangliActivity.class).setup().get();
		tap(rate.findViewById(R.id.button));
		assertEquals("market://details?id=com.zentemex.family",
				shadowOf(rate).getNextStartedActivity().getDataString());
		// From here on, an intent no activity resolves throws, so the second rating tap must end
		// in the toast 好评失败.
		shadowOf(rate.getApplication()).checkActivities(true);
		tap(rate.findViewById(R.id.button));
		assertEquals("好评失败", toast());

		// Logging out returns to StartHelpActivity, finishes the account screen and leaves the
		// phone number in userSetting empty.
		tap(user.findViewById(R.id.button));
		assertEquals(StartHelpActivity.class.getName(), started(user));
		assertTrue(user.isFinishing());
		assertEquals("", context().getSharedPreferences("userSetting", Context.MODE_PRIVATE).getString("phoneNum", null));
	}

	@Test
	public void costHistoryNewestFirstWithPaging() {
		signIn(ME, "张三");
		// With no records yet, the history screen says so in a toast.
		Robolectric.buildActivity(CostDetialActivity.class).setup();
		waitFor(() -> toast() != null);
		assertEquals("目前还没有消费和充值记录", toast());
		// Ten grants, a position task answered by a fix that uses one credit, and a VIP purchase
		// make the records.
		store.bind(ME, "13800000002");
		store.addUser("13800000002", "123456", "小明");
		for (int i = 0; i < 10; i++)
			store.giveCredits(ME, 1);
		new SendUrlService().addPosTask(ME, "13800000002", 0);
		waitFor(() -> store.posTasks().size() == 1);
		store.addFix("13800000002", 39900000, 116400000, 30, 0, 80);
		store.giveVip(ME, 2000000000);
		int t = 1700000000;
		// Distinct times make the newest-first order certain.
		for (Store.Cost c : store.costs(ME))
			c.utcTime = t++; // 12 records, one second apart: type 2 ×10, then 0, then 3
		CostDetialActivity cost = Robolectric.buildActivity(CostDetialActivity.class).setup().get();
		PullToRefreshListView pull = cost.findViewById(R.id.pull_refresh_list);
		ListView list = pull.getRefreshableView();
		// The first page holds 10 rows, newest first: the VIP purchase, then the position use,
		// then the eight latest grants.
		waitFor(() -> list.getCount() == 10);
		View top = list.getAdapter().getView(0, null, list);
		assertEquals("在线充值VIP", text(top, R.id.typeTextView));
		assertEquals("VIP到期时间", text(top, R.id.pointOrDayTextView));
		// The VIP row shows its end time in place of a credit count.
		assertEquals(Utils.UTCTimeToString(2000000000, "MM-dd HH:mm:ss"), text(top, R.id.pointTextView));
		View used = list.getAdapter().getView(1, top, list); // the VIP row, reused
		assertEquals("定位成功消耗次数", text(used, R.id.typeTextView));
		assertEquals("剩余次数", text(used, R.id.pointOrDayTextView));
		// The reused view must take the new row's labels. The use shows -1 with 9 left, which is
		// the 10 granted less the 1 used.
		assertEquals("-1", text(used, R.id.pointDetialTextView));
		assertEquals("9", text(used, R.id.pointTextView));
		assertEquals("管理员添加次数", text(list.getAdapter().getView(2, null, list), R.id.typeTextView));

		// Scrolls to the last row, then drags upward 200 px from 10 px above the bottom edge, the
		// pull-up gesture that loads the next page.
		list.setSelection(9);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		float y = pull.getHeight() - 10;
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 50 },
				{ MotionEvent.ACTION_MOVE, 200 }, { MotionEvent.ACTION_UP, 200 } })
			pull.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), e[0], 50, y - e[1], 0));
		// The second page adds the two oldest grants; the oldest row shows a remaining count of 1,
		// taken right after the first grant.
		waitFor(() -> list.getCount() == 12);
		assertEquals("1", text(list.getAdapter().getView(11, null, list), R.id.pointTextView));
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
