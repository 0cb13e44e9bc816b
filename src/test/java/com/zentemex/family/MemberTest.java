/*
 * Tests a bound member's details screen, remote location commands by push and SMS, the
 * location-succeeded alert, and the track map with its date range and point list. The @Before
 * method signs in ME and binds KID; loadFamily() then fills the app's shared family list that
 * these screens look members up in, so a number outside it gets an error. answer() plays the
 * member's phone: it sends a push from KID to ME through the push service and delivers it here as
 * a received push. points() stores fixes at given ages with values that step per point, and the
 * asserts match the popups and lists against those values. Screen activities are built with a
 * phoneNum extra, and next() follows the intents they start.
 */
package com.zentemex.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import backend.Store;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.melvirex.SendPushService;
import com.zentemex.map.DemoApplication;
import com.zentemex.service.GetMyFamilyService;
import com.zentemex.utils.Utils;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A member's details, remote locate, the locate-succeeded alert and the track. */
public class MemberTest extends AppTest {
	static final String ME = "13800000001", KID = "13800000002", OLD = "13800000003";

	@Before
	public void family() {
		signIn(ME, "我");
		store.addUser(KID, "123456", "小明");
		store.bind(ME, KID);
	}

	/** The family list as the home fills it. */
	static void loadFamily() {
		// Runs the same fetch the home screen uses, then waits because it completes on the main
		// looper afterwards.
		DemoApplication app = DemoApplication.getInstance();
		new GetMyFamilyService().getData(context(), new Handler(Looper.getMainLooper()), app);
		waitFor(() -> !app.getFamilyList().isEmpty());
	}

	static ActivityController<? extends Activity> build(Class<? extends Activity> c, String phone) {
		return Robolectric.buildActivity(c, new Intent(context(), c).putExtra("phoneNum", phone)).setup();
	}

	/**
	 * Casts the built screen to the requested type.
	 */
	static <T extends Activity> T open(Class<T> c, String phone) {
		return c.cast(build(c, phone).get());
	}

	/** Opens the screen the intent names, which must be c. */
	static <T extends Activity> T next(Intent i, Class<T> c) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		// Builds from the started intent itself so its extras reach the next screen.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** The member's phone answers with a push, which the push service then delivers here. */
	void answer(String type) {
		// Counts ME's pushes first so the wait sees only the new one, which is index n, and
		// delivers exactly that one.
		int n = store.pushesFor(ME).size();
		new SendPushService().send(KID, ME, type, null);
		waitFor(() -> store.pushesFor(ME).size() > n);
		deliver(store.pushesFor(ME).get(n));
	}

	static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static BaiduMap map(Activity a) {
		// The MapView is the first child of the screen's map container.
		return ((MapView) ((ViewGroup) a.findViewById(R.id.mapContainer)).getChildAt(0)).getMap();
	}

	/** A text of the map's popup. */
	static String pop(Activity a, int id) {
		View v = map(a).getInfoWindow().getBitmapDescriptor().getView();
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void detailsShowStatusPositionAddressAndRefresh() {
		store.user(KID).hasOpne = 1;
		// The fix's provider choice 2 shows a converted coordinate, hence the prefix patterns
		// below; addFix returns the fix time.
		int t = store.addFix(KID, 39915000, 116404000, 25, 2, 80);
		loadFamily();
		Activity a = open(PosDetialActivity.class, KID);
		// The address is resolved asynchronously and ends with a "nearby" suffix once done.
		waitFor(() -> text(a, R.id.addTextView).endsWith("附近"));
		assertEquals(KID, text(a, R.id.phoneNumTextView));
		assertEquals("小明", text(a, R.id.userNameTextView));
		assertEquals(a.getString(R.string.offline), text(a, R.id.onlineTextView));
		assertEquals("80", text(a, R.id.batteryLevelTextView));
		assertTrue(text(a, R.id.latTextView), text(a, R.id.latTextView).matches("39\\.92\\d+\\(高德\\)"));
		assertTrue(text(a, R.id.lngTextView), text(a, R.id.lngTextView).matches("116\\.41\\d+\\(高德\\)"));
		assertEquals("25米", text(a, R.id.radusTextView));
		assertEquals(Utils.UTCTimeToString(t), text(a, R.id.lastTimeTextView));
		assertTrue(text(a, R.id.addTextView).startsWith("北纬39.92"));
		// not online: the member's phone is asked to report, and its answer shows it online
		waitFor(() -> pushTypes(KID).contains("REFRESH"));
		answer("REFRESHBACK");
		assertEquals(a.getString(R.string.online), text(a, R.id.onlineTextView));
		assertEquals(View.GONE, a.findViewById(R.id.offlineLinearLayout).getVisibility());

		store.addFix(KID, 39916000, 116404000, 30, 0, 70);
		// The refresh button reloads the newest fix: 30 m, battery 70, and provider 0 shows 39.916
		// unchanged.
		tap(a.findViewById(R.id.btn_rightTop));
		waitFor(() -> text(a, R.id.radusTextView).equals("30米"));
		assertEquals("39.916(百度)", text(a, R.id.latTextView));
		assertEquals("70", text(a, R.id.batteryLevelTextView));

		// OLD is not in the family list, so the details screen shows an error alert.
		open(PosDetialActivity.class, OLD);
		assertEquals("详细位置出错了", alert());
	}

	@Test
	public void offlineRowOpensTheProblemPage() {
		store.user(KID).hasOpne = 1;
		loadFamily();
		Activity a = open(PosDetialActivity.class, KID);
		View row = a.findViewById(R.id.offlineLinearLayout);
		assertEquals(View.VISIBLE, row.getVisibility());
		tap(row);
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(HelpWebActivity.class.getName(), help.getComponent().getClassName());
		assertTrue(help.getStringExtra("myUrl").endsWith("/help/problem.html"));
	}

	@Test
	public void locateCommandNeedsVersionCreditsAndCompanion() {
		store.user(KID).hasOpne = 1;
		store.user(KID).version = 39;
		store.addUser(OLD, "123456", "老人");
		store.bind(ME, OLD);
		loadFamily();
		// OLD keeps the default companion version, which the locate button rejects as too old;
		// KID's version 39 passes.
		tap(open(PosDetialActivity.class, OLD).findViewById(R.id.posZhiLingButton));
		assertTrue(alert().startsWith("家人安装的版本太低了"));

		Activity a = open(PosDetialActivity.class, KID);
		tap(a.findViewById(R.id.posZhiLingButton));
		// With no credits, KID gets the out-of-credits alert, whose positive button opens the
		// account screen.
		assertEquals(a.getString(R.string.times_up_bug), alert());
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(UserActivity.class.getName(), started(a));

		store.giveCredits(ME, 3);
		tap(a.findViewById(R.id.btn_rightTop));
		// The cached user must hold the new credit count before the locate button opens the
		// command screen.
		waitFor(() -> DemoApplication.getInstance().getMyUser(a).timesNum == 3);
		tap(a.findViewById(R.id.posZhiLingButton));
		Activity z = next(shadowOf(a).getNextStartedActivity(), ZLPOSActivity.class);
		z.findViewById(R.id.radio3).performClick();
		tap(z.findViewById(R.id.buttonLinearLayout));
		// Sending finishes the screen, pushes the locate command to KID and records a task from ME
		// to KID.
		waitFor(z::isFinishing);
		assertEquals("GaodePOS", pushTypes(KID).get(pushTypes(KID).size() - 1));
		waitFor(() -> store.posTasks().size() == 1);
		Store.PosTask task = store.posTasks().get(0);
		// Push-sent tasks are stored with type 0.
		assertEquals(ME + ">" + KID + ":0", task.fromPhoneNum + ">" + task.toPhoneNum + ":" + task.type);

		// a member whose phone has no location service, and a number not in the family list
		tap(open(ZLPOSActivity.class, OLD).findViewById(R.id.buttonLinearLayout));
		assertEquals("家人未安装或者卸载了定位服务,无法发送短信指令", toast());
		// Clears the first toast so the second check cannot pass on it.
		ShadowToast.reset();
		tap(open(ZLPOSActivity.class, "13900000000").findViewById(R.id.buttonLinearLayout));
		assertEquals("家人未安装或者卸载了定位服务,无法发送短信指令", toast());
	}

	@Test
	public void locateCommandRefusedWithoutACreditKeepsTheScreen() {
		store.user(KID).hasOpne = 1;
		loadFamily();
		// Opening the command screen directly skips the details screen's credit check, so the
		// server refuses it.
		Activity z = open(ZLPOSActivity.class, KID); // as with a credit count cached from an earlier reply
		tap(z.findViewById(R.id.buttonLinearLayout));
		waitFor(() -> "请查看网络情况，发送指令失败".equals(toast()));
		// On refusal the screen stays open and nothing is pushed to the member.
		assertFalse(z.isFinishing());
		assertTrue(pushTypes(KID).isEmpty());
	}

	@Test
	public void locateBySmsOpensTheSmsAppAndStoresTheTask() {
		store.user(KID).hasOpne = 1;
		loadFamily();
		Activity z = open(ZLPOSActivity.class, KID);
		tap(z.findViewById(R.id.buttonLinearLayout2));
		Intent sms = shadowOf(z).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:" + KID, sms.getDataString());
		// The SMS path opens the messaging app with the location keyword as body and stores a type
		// 1 task.
		assertEquals("在哪", sms.getStringExtra("sms_body"));
		waitFor(() -> store.posTasks().size() == 1);
		assertEquals(1, store.posTasks().get(0).type);
	}

	@Test
	public void locateSucceededAlertNamesMemberAndMethodAndRefreshesDetails() {
		store.user(KID).hasOpne = 1;
		store.addFix(KID, 39915000, 116404000, 25, 2, 80);
		loadFamily();
		ActivityController<? extends Activity> details = build(PosDetialActivity.class, KID);
		waitFor(() -> text(details.get(), R.id.radusTextView).equals("25米"));
		// The details are paused so the alert arrives while they are not in front.
		details.pause();
		store.addFix(KID, 39915000, 116404000, 40, 2, 80);
		answer("GaodePOSBACK");
		// The push answer starts the alert screen from the application, naming the member and the
		// method.
		Activity alert = next(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), AlertActivity.class);
		assertEquals("小明", text(alert, R.id.babyNameTextView));
		assertEquals("高德基站定位成功，请点击手动刷新位置。", text(alert, R.id.msgTextView));
		// The alert sets the shared needRefresh flag, so the details reload on resume and show the
		// new 40 m fix.
		assertTrue(PosDetialActivity.needRefresh);
		tap(alert.findViewById(R.id.buttonLinearLayout));
		assertTrue(alert.isFinishing());
		details.resume();
		waitFor(() -> text(details.get(), R.id.radusTextView).equals("40米"));
	}
	/** Points of KID at these ages (seconds), oldest first; returns their times. */
	int[] points(int... ages) {
		int now = (int) (System.currentTimeMillis() / 1000);
		int[] t = new int[ages.length];
		for (int i = 0; i < ages.length; i++)
			t[i] = store.addFixAt(KID, now - ages[i], 39915000 + i * 1000, 116404000, 20 + 10 * i, i % 3, 90 - 10 * i);
		return t;
	}

	static String time(int t) {
		// Popup time text as the track screen formats it.
		return "时间：" + Utils.UTCTimeToString(t, "MM-dd HH:mm");
	}

	@Test
	public void trackShowsChosenDaysNewestFirst() {
		// The 5-day-old point falls outside the range shown by default, leaving t[1] as the oldest
		// reachable.
		int[] t = points(5 * 86400, 7200, 3600, 600);
		store.giveCredits(ME, 1);
		store.addUser(OLD, "123456", "老人");
		store.bind(ME, OLD);
		loadFamily();
		Activity d = open(PosDetialActivity.class, KID);
		tap(d.findViewById(R.id.trackButton));
		Activity a = next(shadowOf(d).getNextStartedActivity(), BabyTrackMapActivity.class);
		assertEquals("小明" + a.getString(R.string.track), text(a, R.id.tv_head));
		// The popup is filled after the points load, so it is awaited.
		waitFor(() -> map(a).getInfoWindow() != null);
		assertEquals(time(t[3]), pop(a, R.id.timeTextView));
		assertEquals("小明", pop(a, R.id.babyNameTextView));
		assertEquals("电量：60", pop(a, R.id.batteryLevelTextView));
		assertEquals("定位系统：(百度)", pop(a, R.id.providerTextView));
		assertEquals("误差值：50米", pop(a, R.id.radusTextView));
		waitFor(() -> pop(a, R.id.addTextView).startsWith("详细地址：北纬"));
		// The view opens on the newest point, so next is disabled; last steps to older points
		// until t[1].
		assertFalse(a.findViewById(R.id.nextButton).isEnabled());
		tap(a.findViewById(R.id.lastButton));
		assertEquals(time(t[2]), pop(a, R.id.timeTextView));
		assertEquals("定位系统：(高德)", pop(a, R.id.providerTextView));
		tap(a.findViewById(R.id.lastButton));
		assertEquals(time(t[1]), pop(a, R.id.timeTextView));
		assertFalse(a.findViewById(R.id.lastButton).isEnabled());
		tap(a.findViewById(R.id.nextButton));
		assertEquals(time(t[2]), pop(a, R.id.timeTextView));

		// a member with no points: the toast, and no list to show; one not in the family: the alert
		Activity none = open(BabyTrackMapActivity.class, OLD);
		waitFor(() -> a.getString(R.string.notrack).equals(toast()));
		tap(none.findViewById(R.id.btn_rightTop));
		assertNull(started(none));
		// A number outside the family list gets an error alert.
		open(BabyTrackMapActivity.class, "13900000000");
		assertEquals("出错了，请重新选择家人", alert());
	}

	/** Picks a date in the date screen's picker (row 1 = start, 2 = end), as many days from today. */
	static void pick(Activity s, int row, int days) {
		// Row 1 opens the start date picker and row 2 the end; the date is set to today plus days
		// and confirmed.
		tap(s.findViewById(row == 1 ? R.id.dateLinearLayout1 : R.id.dateLinearLayout2));
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void dateRangeIsCheckedAndReloadsTheTrack() {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -1);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		int yesterday = (int) (day.getTimeInMillis() / 1000), now = (int) (System.currentTimeMillis() / 1000);
		// the day before yesterday late, yesterday just after midnight, now
		int[] t = points(now - yesterday + 3600, now - yesterday - 60, 60);
		loadFamily();
		ActivityController<? extends Activity> track = build(BabyTrackMapActivity.class, KID);
		Activity a = track.get();
		waitFor(() -> map(a).getInfoWindow() != null);
		tap(a.findViewById(R.id.dateButton));
		Activity s = next(shadowOf(a).getNextStartedActivity(), BabyTrackSelectDateActivity.class);
		// The track is stopped while the date screen is on top, as when it is covered.
		track.pause().stop();
		// A start of tomorrow is after the end and is refused.
		pick(s, 1, 1);
		tap(s.findViewById(R.id.buttonLinearLayout));
		assertEquals("起始日期不能大于终止日期", toast());
		// Five days back spans more than 3 days and is refused.
		pick(s, 1, -5);
		tap(s.findViewById(R.id.buttonLinearLayout));
		assertEquals("时间跨度不能超过3天", toast());
		pick(s, 2, 0); // the end day picked first, then the same day as start: that one day
		pick(s, 1, 0);
		tap(s.findViewById(R.id.buttonLinearLayout));
		assertTrue(s.isFinishing());
		// Picking yesterday and confirming again saves the range the track reloads with.
		pick(s, 1, -1);
		tap(s.findViewById(R.id.buttonLinearLayout));
		// Clears the popup so the wait below sees the one drawn after the reload.
		map(a).clear();
		track.restart().resume();
		waitFor(() -> map(a).getInfoWindow() != null);
		assertEquals(time(t[2]), pop(a, R.id.timeTextView));
		tap(a.findViewById(R.id.lastButton));
		assertEquals(time(t[1]), pop(a, R.id.timeTextView));
		// The point before yesterday is outside the range, so t[1] is the oldest and last is
		// disabled.
		assertFalse(a.findViewById(R.id.lastButton).isEnabled());
		// The header shows the chosen range from yesterday to today.
		assertEquals(Utils.getDateStrByCalendar(day) + a.getString(R.string.to) + Utils.getDateStrByCalendar(Calendar.getInstance()),
				text(a, R.id.track_time_TextView));
	}

	@Test
	public void trackListShowsNewestFirstAndReturnsToTheChosenPoint() {
		int[] t = points(7200, 3600, 600);
		loadFamily();
		ActivityController<? extends Activity> track = build(BabyTrackMapActivity.class, KID);
		Activity a = track.get();
		waitFor(() -> map(a).getInfoWindow() != null);
		tap(a.findViewById(R.id.btn_rightTop));
		Activity l = next(shadowOf(a).getNextStartedActivity(), TrackListActivity.class);
		track.pause().stop();
		ListView list = l.findViewById(R.id.listView);
		// Runs pending main-looper work so the list lays out its rows.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getChildCount());
		assertEquals(time(t[2]), ((TextView) list.getChildAt(0).findViewById(R.id.timeTextView)).getText().toString());
		// Row 2 is the oldest point, t[0]; choosing it finishes the list.
		shadowOf(list).performItemClick(2);
		assertTrue(l.isFinishing());
		track.restart().resume();
		// The resumed track shows the chosen point, and since it is the oldest, last is disabled.
		assertEquals(time(t[0]), pop(a, R.id.timeTextView));
		assertFalse(a.findViewById(R.id.lastButton).isEnabled());
	}
}
