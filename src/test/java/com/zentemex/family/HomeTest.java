/*
 * Drives the home screen, DesktopActivity, which sits in a FlipperLayout with the menu as first
 * child and the map page as second. home() builds the screen and reaches the Baidu map through
 * reflection. It then waits until the push id has been reported and the family fetch's progress
 * overlay is gone; after that, markers, the family strip and the menu can be inspected. Strip
 * entries list pending invitations first, then bound members. Taps on the strip, the markers and
 * the map buttons are followed into started intents, toasts and map state. The tests also cover
 * the no-number and unknown-number starts, the menu's screen states and back handling, and the
 * server flag and message versions that change what the menu shows.
 */
package com.zentemex.family;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.zentemex.family.desk.DesktopActivity;
import com.zentemex.family.desk.FlipperLayout;
import com.zentemex.map.DemoApplication;
import com.zentemex.service.CacheManager;
import com.zentemex.service.GetMyFamilyService;
import com.zentemex.service.UpdateManager;
import com.zentemex.utils.CustomerHttpClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** Home (DesktopActivity): the menu, the family map and its strip, the map's buttons. */
public class HomeTest extends AppTest {
	static final String ME = "13800000001", MOM = "13800000002", DAD = "13800000003", AUNT = "13800000004";
	/**
	 * Set by home(): the screen, its FlipperLayout root, and the BaiduMap behind its mainMap
	 * field.
	 */
	Activity a;
	FlipperLayout root;
	BaiduMap map;

	private void home() {
		a = Robolectric.buildActivity(DesktopActivity.class).setup().get();
		root = (FlipperLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		map = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "mainMap"), "mBaiduMap");
		// the family fetch has started once the JPush id is in, and is over once the overlay hides
		waitFor(() -> !store.user(ME).jiguangId.isEmpty() && a.findViewById(R.id.progressBarView).getVisibility() != View.VISIBLE);
	}

	private Intent next() {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Caption of the i-th strip entry, which is a number for invitations and a name for members.
	 */
	private String label(ViewGroup strip, int i) {
		return ((TextView) strip.getChildAt(i).findViewById(R.id.textView)).getText().toString();
	}

	/**
	 * Sends only the key-down of BACK, which is all the screen needs to react.
	 */
	private void back() {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void homeShowsMenuAndMapFetchesMeAndReportsPushIds() {
		signIn(ME, "张三");
		store.giveCredits(ME, 3);
		home();
		assertNotNull(root.getChildAt(0).findViewById(R.id.desktop_top_name));
		assertNotNull(root.getChildAt(1).findViewById(R.id.listview));
		// Credits and the map location id arrive through separate async requests, so both are
		// awaited together.
		waitFor(() -> text(a, R.id.userTimes_tv).equals("3") && !store.user(ME).baiduId.isEmpty());
		assertEquals("张三", text(a, R.id.desktop_top_name));
		assertEquals(JPushInterface.getRegistrationID(a), store.user(ME).jiguangId);
		boolean battery = false;
		// Scans every registered receiver for the screen's static battery receiver with a
		// battery-changed filter.
		for (ShadowApplication.Wrapper w : shadowOf(a.getApplication()).getRegisteredReceivers())
			battery |= w.broadcastReceiver == DesktopActivity.batteryLevelReceiver
					&& w.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED);
		assertTrue(battery);
	}

	@Test
	public void familyOnMapPopupStripAndInvitations() throws Exception {
		signIn(ME, "我");
		String x = "13900000005", y = "13900000006";
		// x and y have empty names, so their strip entries show their numbers.
		for (String[] u : new String[][] { { MOM, "妈妈" }, { DAD, "爸爸" }, { AUNT, "姑姑" }, { x, "" }, { y, "" } })
			store.addUser(u[0], "123456", u[1]);
		store.bind(ME, MOM);
		store.bind(ME, DAD);
		store.bind(ME, AUNT);
		// Coordinates are degrees times 1e6; the last two arguments before the battery are radius
		// in metres and the provider choice.
		store.addFix(MOM, 39900000, 116400000, 30, 0, 80);
		// DAD's fix is 700 s old and is drawn grey; AUNT has no fix and gets no marker, hence two
		// markers.
		store.addFixAt(DAD, (int) (System.currentTimeMillis() / 1000) - 700, 31200000, 121500000, 50, 0, 60);
		CustomerHttpClient.get("http://j.app.example/jsp/addCheck.jsp?phoneNumA=" + ME + "&phoneNumB=" + x);
		// One outgoing invitation (ME to x) and one incoming (y to ME); the strip puts them before
		// the members in that order.
		CustomerHttpClient.get("http://j.app.example/jsp/addCheck.jsp?phoneNumA=" + y + "&phoneNumB=" + ME);
		home();
		// a live and a grey marker; the strip has the invitations first
		Marker mom = null;
		int markers = 0;
		for (Overlay o : map.getOverlays())
			if (o instanceof Marker) {
				Marker m = (Marker) o;
				markers++;
				// Only MOM's fix lies above latitude 39, so latitude tells the two markers apart.
				boolean isMom = m.getPosition().latitude > 39;
				assertEquals(isMom ? R.drawable.pos : R.drawable.pos_hui, m.getIcon().getResourceId());
				mom = isMom ? m : mom;
			}
		assertEquals(2, markers);
		ViewGroup strip = (ViewGroup) a.findViewById(R.id.listview);
		waitFor(() -> strip.getChildCount() == 5);
		assertEquals(Arrays.asList(x, y, "妈妈", "爸爸", "姑姑"),
				Arrays.asList(label(strip, 0), label(strip, 1), label(strip, 2), label(strip, 3), label(strip, 4)));
		// the marker's popup, and the popup opens the member's details
		map.clickMarker(mom);
		View pop = map.getInfoWindow().getBitmapDescriptor().getView();
		assertEquals("妈妈", ((TextView) pop.findViewById(R.id.babyNameTextView)).getText());
		assertEquals("误差值：30米", ((TextView) pop.findViewById(R.id.radusTextView)).getText());
		assertEquals("更新于刚刚", ((TextView) pop.findViewById(R.id.timeTextView)).getText());
		// Advances the main looper one second before the popup click.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		map.clickInfoWindow();
		Intent detail = next();
		assertEquals(PosDetialActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(MOM, detail.getStringExtra("phoneNum"));
		// an avatar centres the map on the member, or says there is no position
		tap(strip.getChildAt(3));
		assertEquals(31.2, map.getMapStatus().target.latitude, 1e-6);
		assertTrue(map.getMapStatus().zoom >= 16);
		assertEquals("误差值：50米", ((TextView) map.getInfoWindow().getBitmapDescriptor().getView().findViewById(R.id.radusTextView)).getText());
		// AUNT is in the list but has no fix, so a toast names her instead of moving the map.
		tap(strip.getChildAt(4));
		assertEquals("没有获取到姑姑位置", toast());
		// a tap on the map hides the popup; a reload shows the last one again
		map.clickMap(map.getMapStatus().target);
		assertNull(map.getInfoWindow());
		// The refresh reloads the family and reopens the popup last shown, DAD's, so its latitude
		// is 31.2 again.
		tap(a.findViewById(R.id.refreshButton));
		waitFor(() -> map.getInfoWindow() != null);
		assertEquals(31.2, map.getInfoWindow().getPosition().latitude, 1e-6);
		// my own invitation can be resent, one to me answered
		String[] ids = { "" + store.checks().get(0).checkId, "" + store.checks().get(1).checkId };
		tap(strip.getChildAt(0));
		Intent again = next();
		assertEquals(BindFamilyAgainActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(ids[0] + x, again.getStringExtra("checkId") + again.getStringExtra("phoneNumB"));
		tap(strip.getChildAt(1));
		Intent pass = next();
		assertEquals(BindFamilyPassActivity.class.getName(), pass.getComponent().getClassName());
		assertEquals(ids[1] + y, pass.getStringExtra("checkId") + pass.getStringExtra("phoneNumA"));
		// a member who has left since the strip was drawn, the family list reloaded elsewhere: named by the number
		CustomerHttpClient.get("http://j.family-service.example/jsp/delFamily.jsp?phoneNum=" + AUNT + "&phoneNum2=" + ME);
		DemoApplication app = DemoApplication.getInstance();
		new GetMyFamilyService().getData(context(), new Handler(Looper.getMainLooper()), app);
		waitFor(() -> app.getUserPo(AUNT) == null);
		tap(strip.getChildAt(4));
		assertEquals("没有获取到" + AUNT + "位置", toast());
	}

	@Test
	public void homeWithoutNumberOrUnknownToServer() {
		// With no saved number the home gives up at once and opens the start help.
		a = Robolectric.buildActivity(DesktopActivity.class).setup().get();
		waitFor(() -> a.isFinishing());
		assertEquals(StartHelpActivity.class.getName(), started(a));
		saveNumber(ME);
		a = Robolectric.buildActivity(DesktopActivity.class).setup().get();
		// A number the server does not know gives the no-network toast and an empty strip.
		waitFor(() -> a.getString(R.string.no_net_show).equals(toast()));
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.listview)).getChildCount());
	}

	@Test
	public void locateSwitchMapAndRefresh() {
		signIn(ME, "我");
		// Puts the device at 31.2, 121.5 with 20 m accuracy.
		hostAt(31.2, 121.5, 20);
		home();
		// located at init, and again on the button
		waitFor(() -> map.getMyLocationData() != null);
		assertEquals(31.2, map.getMyLocationData().latitude, 1e-6);
		assertEquals(121.5, map.getMapStatus().target.longitude, 1e-6);
		hostAt(30.5, 114.3, 20);
		tap(a.findViewById(R.id.locbutton));
		// Relocating moves both the my-location dot and the map centre to the new position.
		waitFor(() -> map.getMapStatus().target.latitude == 30.5);
		assertEquals(114.3, map.getMyLocationData().longitude, 1e-6);
		// The switch button toggles between satellite and normal map types.
		tap(a.findViewById(R.id.chanageMapButton));
		assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
		tap(a.findViewById(R.id.chanageMapButton));
		assertEquals(BaiduMap.MAP_TYPE_NORMAL, map.getMapType());
		// my user and the family are fetched again
		store.giveCredits(ME, 5);
		store.addUser(MOM, "123456", "妈妈");
		store.bind(ME, MOM);
		// Refresh reloads both the user (credits 3 to 5 here) and the family list.
		tap(a.findViewById(R.id.refreshButton));
		ViewGroup strip = (ViewGroup) a.findViewById(R.id.listview);
		waitFor(() -> text(a, R.id.userTimes_tv).equals("5") && strip.getChildCount() == 1);
		assertEquals("妈妈", label(strip, 0));
	}

	@Test
	public void menuOpensAndQuitAsksFirst() {
		signIn(ME, "我");
		home();
		tap(a.findViewById(R.id.btn_leftTop));
		// State 1 after the menu button; tapping the root's third child returns to state 0.
		assertEquals(1, root.getScreenState());
		tap(root.getChildAt(2));
		assertEquals(0, root.getScreenState());
		// From state 0 BACK only returns to state 1 without a dialog; from state 1 it asks to
		// quit.
		back();
		assertEquals(1, root.getScreenState());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		back();
		assertEquals("您确定要退出吗?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void companionSetupAndEveryMenuEntry() {
		signIn(ME, "我");
		home();
		// com.zentemex.pos is absent
		assertEquals(View.VISIBLE, a.findViewById(R.id.showRunningServiceLinearLayout).getVisibility());
		tap(a.findViewById(R.id.settingButton));
		assertEquals(SettingAPK1Activity.class.getName(), started(a));
		tap(a.findViewById(R.id.showRunningServiceLinearLayout));
		assertEquals(SettingAPK1Activity.class.getName(), started(a));
		ListView list = (ListView) a.findViewById(R.id.desktop_list);
		List<String> seen = new ArrayList<String>();
		// Disabled menu rows are skipped; each enabled one is opened from a fresh menu tap and
		// recorded as label, started screen's simple name (empty when none) and the resulting
		// screen state.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getAdapter().isEnabled(i)) {
				tap(a.findViewById(R.id.btn_leftTop));
				list.performItemClick(null, i, i);
				String s = started(a);
				seen.add(list.getItemAtPosition(i) + ":" + (s == null ? "" : s.substring(s.lastIndexOf('.') + 1)) + ":" + root.getScreenState());
			}
		// Only the map entry starts nothing and returns to state 0; quit starts nothing but shows
		// the quit dialog checked next.
		assertEquals(Arrays.asList("系统公告:MessageSystemActivity:1", "地图::0", "我的消息:MyMessageListActivity:1",
				"我的帐户:UserActivity:1", "添加家人:BindFamilyActivity:1", "定位服务:SettingAPK1Activity:1",
				"帮助教程:HelpActivity:1", "更多:MoreActivity:1", "退出::1"), seen);
		assertEquals("您确定要退出吗?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void xiaoMiTestFlagFromTheServerHidesSettingsAndCompanionBanner() {
		signIn(ME, "我");
		store.setTestForXiaoMi(true);
		// Lets the version check run; it fetches the server's flag, and the second home() builds
		// the screen that honours it.
		UpdateManager.isAutoRunned = false;
		home();
		waitFor(() -> CacheManager.isTestForXiaoMi(a));
		home();
		assertEquals(View.GONE, a.findViewById(R.id.settingButton).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.showRunningServiceLinearLayout).getVisibility());
	}

	@Test
	public void menuMarksNoticesAndHelpUntilRead() {
		signIn(ME, "我");
		UpdateManager.isAutoRunned = true; // no version check to set the versions below
		// Notice version 2 is unread and help version 0, so only notices are marked at first.
		CacheManager.systemMessageVer = 2;
		CacheManager.helpMessageVer = 0;
		ActivityController<DesktopActivity> c = Robolectric.buildActivity(DesktopActivity.class).setup();
		ListView list = c.get().findViewById(R.id.desktop_list);
		assertEquals(View.VISIBLE, mark(list, "系统公告"));
		assertEquals(View.GONE, mark(list, "帮助教程"));
		CacheManager.setReadSystemMessageVer(c.get(), 2); // as the notices screen does once shown
		CacheManager.helpMessageVer = 1;
		// Resuming reads the versions again: notices are now read, and the newer help version is
		// marked.
		c.pause().resume();
		assertEquals(View.GONE, mark(list, "系统公告"));
		assertEquals(View.VISIBLE, mark(list, "帮助教程"));
	}

	/**
	 * Finds the menu row by label, builds a fresh view for it and returns its new-mark visibility;
	 * a missing label fails with the label as message.
	 */
	private static int mark(ListView list, String entry) {
		for (int i = 0; i < list.getCount(); i++)
			if (entry.equals(list.getItemAtPosition(i)))
				return list.getAdapter().getView(i, null, list).findViewById(R.id.hasNewImageView).getVisibility();
		throw new AssertionError(entry);
	}
}
