/*
 * Drives the app's push-message handling end to end under Robolectric. Tests build push JSON with
 * push() and hand it to the app through deliver(). They then read the outcome from the shadow
 * NotificationManager, the started-activity queue and the backend store. note() fires a
 * notification's tap intent and records which screen it opens, so one string checks title, text
 * and destination together. family() leaves ME signed in and bound to MOM, with MOM already loaded
 * into the app, which the detail and queued-push tests need before any delivery.
 */
package com.zentemex.family;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import backend.Store;

import com.melvirex.PushMessageReceiver;
import com.melvirex.SendPushService;
import com.zentemex.family.desk.DesktopActivity;
import com.zentemex.family.desk.MainMap;
import com.zentemex.family.desk.MessageActivity;
import com.zentemex.map.DemoApplication;
import com.zentemex.service.CacheManager;
import com.zentemex.service.GetMyFamilyService;
import com.zentemex.service.SendMessageService;
import com.zentemex.service.UpdateManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PushTest extends AppTest {
	/**
	 * ME is the signed-in user; MOM sends most of the pushes.
	 */
	static final String ME = "13800000001", MOM = "13800000002";

	/**
	 * Builds the payload by plain concatenation, with messageId sent as a string and nothing
	 * escaped, so msg must hold no quote or backslash; push(1, MOM, ME, "MESSAGE", "你好") gives
	 * {"messageId":"1",...,"messageType":"MESSAGE","message":"你好"}.
	 */
	static String push(int id, String from, String to, String type, String msg) {
		return "{\"messageId\":\"" + id + "\",\"fromPhoneNum\":\"" + from + "\",\"toPhoneNum\":\"" + to
				+ "\",\"messageType\":\"" + type + "\",\"message\":\"" + msg + "\"}";
	}

	static NotificationManager nm() {
		return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Title, text, and the screen (with selectType) that tapping notification id opens; null if none is shown. */
	static String note(int id) {
		// The expected strings show which id each kind of notice uses: bind notices use 0, chat
		// and position notices use 1, and help uses 2.
		Notification n = shadowOf(nm()).getNotification(id);
		if (n == null)
			return null;
		try {
			// Clears earlier starts, so the intent read below is the one this tap fired and not
			// one left over from a delivery.
			shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
			// Sending the PendingIntent under Robolectric records the activity start instead of
			// showing the screen.
			n.contentIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled intent comes back as a string, so the caller's assertEquals fails with a
			// readable value instead of an exception.
			return "tap opens nothing";
		}
		Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Joined as title|text|short class name|selectType. The short name is relative to the
		// package, as in .desk.MessageActivity, and a missing selectType prints as null, as it
		// does for the bind notices.
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
				+ "|" + tap.getComponent().getShortClassName() + "|" + tap.getStringExtra("selectType");
	}

	private void family() {
		signIn(ME, "我");
		// hasOpne is set on MOM before the family list is fetched, so the app's copy of MOM
		// carries it.
		store.addUser(MOM, "123456", "妈妈").hasOpne = 1;
		store.bind(ME, MOM);
		DemoApplication app = (DemoApplication) context();
		// The family list loads asynchronously, so the test waits until MOM's UserPO exists in the
		// application before returning.
		new GetMyFamilyService().getData(context(), new Handler(Looper.getMainLooper()), app);
		waitFor(() -> app.getUserPo(MOM) != null);
	}

	@Test
	public void bindStoresAndReportsIdAndRetriesFailedBindTwice() {
		signIn(ME, "我");
		CacheManager.startPushService(context());
		// The bind must end with a non-empty id on the backend for ME and the same id cached under
		// cacheSetting/baiduId.
		waitFor(() -> !store.user(ME).baiduId.isEmpty());
		assertEquals(store.user(ME).baiduId, context().getSharedPreferences("cacheSetting", Context.MODE_PRIVATE).getString("baiduId", null));

		// errorNum is static and can keep a count from earlier tests, so it is zeroed before the
		// retries are counted.
		PushMessageReceiver.errorNum = 0;
		// Only broadcasts sent after this index are counted, because the bind above has already
		// added its own.
		int before = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
		// Each failure broadcast carries the same error extra. Later broadcasts with error_msg 0
		// count as new bind attempts, and three failures must yield two of them, not three.
		for (int i = 0; i < 3; i++)
			context().sendBroadcast(new Intent("com.baidu.android.pushservice.action.RECEIVE")
					.setPackage(context().getPackageName()).putExtra("error_msg", 30600));
		// Runs the queued broadcast deliveries on the main looper before counting.
		shadowOf(Looper.getMainLooper()).idle();
		long binds = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().skip(before)
				.filter(b -> b.getIntExtra("error_msg", -1) == 0).count();
		assertEquals(2, binds);
	}

	@Test
	public void memberAnswersMarkOnlineRedrawDetailAndPosBackAlerts() {
		family();
		Activity detail = Robolectric.buildActivity(PosDetialActivity.class,
				new Intent().putExtra("phoneNum", MOM)).setup().get();
		// Opening the detail screen must send MOM a REFRESH. Until an answer comes, once loading
		// ends, MOM shows as offline (离线).
		waitFor(() -> pushTypes(MOM).contains("REFRESH")
				&& detail.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		assertEquals("离线", text(detail, R.id.onlineTextView));

		// REFRESHBACK switches the open detail to online (在线) in place and starts no other screen.
		deliver(push(1, MOM, ME, "REFRESHBACK", ""));
		assertEquals("在线", text(detail, R.id.onlineTextView));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// BaiduPOSBACK instead starts AlertActivity, with the sender's number and the push type as
		// extras.
		deliver(push(2, MOM, ME, "BaiduPOSBACK", ""));
		Intent alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
		assertEquals(MOM + "BaiduPOSBACK", alert.getStringExtra("phoneNum") + alert.getStringExtra("type"));
	}

	@Test
	public void bindNoticesOpenHomeAndFlagMapRefresh() {
		signIn(ME, "我");
		String[][] cases = { { "WAITBIND", "等待验证|手机号:" + MOM + "给您发来验证请求，希望添加您为家人" },
				{ "DELBIND", "删除家人|手机号:" + MOM + "已经删除了和您的家人绑定" },
				{ "BINDSUCCESS", "验证通过|手机号:" + MOM + "已经通过了验证，绑定成家人成功" } };
		// Every bind notice reuses id 0, so each round reads the newest one.
		for (int i = 0; i < cases.length; i++) {
			// needRefresh is cleared before each delivery, so a true left from the last round
			// cannot pass the check.
			MainMap.needRefresh = false;
			deliver(push(i + 1, MOM, ME, cases[i][0], ""));
			assertEquals(cases[i][1] + "|.desk.DesktopActivity|null", note(0));
			assertTrue(MainMap.needRefresh);
		}
		// Reset so the static flag does not leak into later tests.
		MainMap.needRefresh = false;
	}

	@Test
	public void chatNoticesOpenThatChatAndHelpRingsAndVibrates() {
		signIn(ME, "我");
		deliver(push(1, MOM, ME, "MESSAGE", "你好"));
		assertEquals("信息|手机号:" + MOM + "\t你好|.desk.MessageActivity|" + MOM, note(1));
		// CHECKPOS shares id 1 with MESSAGE, so the position notice replaces the chat notice. Both
		// open MessageActivity with the sender as selectType.
		deliver(push(2, MOM, ME, "CHECKPOS", ""));
		assertEquals("位置信息|手机号:" + MOM + "发来的位置消息，请注意查收。|.desk.MessageActivity|" + MOM, note(1));
		// After the clear, CHATPOS is delivered. The last assertion shows it posts the same
		// position notice in id 1, and that the help notice in id 2 leaves it alone.
		nm().cancelAll();
		deliver(push(3, MOM, ME, "CHATPOS", ""));

		// Registers a 3000 ms duration for the default ringtone; ShadowMediaPlayer cannot play a
		// data source it has no media info for.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(),
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(3000, 0));
		deliver(push(4, MOM, ME, "HELP", ""));
		assertEquals("求救信息|手机号:" + MOM + "发来的求救消息，请尽快确认对方情况|.desk.MessageActivity|" + MOM, note(2));
		Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
		// HELP must vibrate for 5000 ms and leave the receiver's static media player playing.
		assertEquals(5000, shadowOf(vibrator).getMilliseconds());
		assertTrue(PushMessageReceiver.mMediaPlayer.isPlaying());
		assertEquals("位置信息|手机号:" + MOM + "发来的位置消息，请注意查收。|.desk.MessageActivity|" + MOM, note(1));
	}

	@Test
	public void chatNoticeTappedBeforeTheHomeLoadsOpensThatChat() {
		signIn(ME, "我");
		store.addUser(MOM, "123456", "妈妈");
		store.bind(ME, MOM);
		// The message is stored on the backend before the push arrives, so the chat opened from
		// the notice has one message to load.
		new SendMessageService().sendMessage(context(), null, MOM, ME, "你好", 4, 0);
		waitFor(() -> store.messages().size() == 1);
		deliver(push(1, MOM, ME, "MESSAGE", "你好"));
		Notification n = shadowOf(nm()).getNotification(1);
		// The chat is built straight from the notification's saved intent, as a tap would start
		// it, without DesktopActivity having run. It must still list the stored message and send a
		// reply.
		Activity chat = Robolectric.buildActivity(MessageActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		waitFor(() -> MessageTest.count(chat) == 1);
		assertEquals("你好", MessageTest.said(chat, 0));
		((TextView) chat.findViewById(R.id.et_sendmessage)).setText("马上到");
		tap(chat.findViewById(R.id.btn_send));
		waitFor(() -> store.messages().size() == 2);
		// The reply is the second stored message, going from ME to MOM.
		Store.Msg sent = store.messages().get(1);
		assertEquals(ME + ">" + MOM + ":马上到", sent.fromPhoneNum + ">" + sent.toPhoneNum + ":" + sent.content);
	}

	@Test
	public void companionCommandsRepeatsOtherNumbersAndOwnNoticesAreDropped() {
		signIn(ME, "我");
		// REFRESH and a BaiduGPSPOS to ALL are recorded as handled under ids 1 and 2, yet they
		// raise no notice and start no screen.
		deliver(push(1, MOM, ME, "REFRESH", ""));
		deliver(push(2, MOM, "ALL", "BaiduGPSPOS", ""));
		assertTrue(CacheManager.getMessageHasDided(context(), "1") && CacheManager.getMessageHasDided(context(), "2"));
		// A push for another number and one that ME sent to itself must both be dropped silently.
		deliver(push(3, MOM, "13800000009", "MESSAGE", "x"));
		deliver(push(4, ME, ME, "MESSAGE", "x"));
		assertTrue(shadowOf(nm()).getAllNotifications().isEmpty());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Id 5 is delivered twice. After the clear, the second copy must post nothing, because an
		// id already handled is skipped.
		deliver(push(5, MOM, ME, "MESSAGE", "x"));
		nm().cancelAll();
		deliver(push(5, MOM, ME, "MESSAGE", "x"));
		assertNull(note(1));
	}

	@Test
	public void queuedPushesAreHandledOnceAtStart() {
		family();
		new SendPushService().send(MOM, ME, "MESSAGE", "早", null);
		new SendPushService().send(MOM, ME, "DELBIND", null);
		// Both pushes wait on the backend for ME before any screen starts.
		waitFor(() -> store.pushesFor(ME).size() == 2);
		saveNumber("");
		UpdateManager.isAutoRunned = false;
		Robolectric.buildActivity(StartHelpActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// With no saved number, starting StartHelpActivity must post none of the queued pushes.
		assertTrue(shadowOf(nm()).getAllNotifications().isEmpty());
		saveNumber(ME);
		UpdateManager.isAutoRunned = false;
		Robolectric.buildActivity(DesktopActivity.class).setup();
		// Once the number is saved, the home screen picks up both queued pushes and posts two
		// notices.
		waitFor(() -> shadowOf(nm()).size() == 2);
		assertEquals("删除家人|手机号:" + MOM + "已经删除了和您的家人绑定|.desk.DesktopActivity|null", note(0));
		assertEquals("信息|手机号:" + MOM + "\t早|.desk.MessageActivity|" + MOM, note(1));

		nm().cancelAll();
		// Redelivering the first queued push after the clear posts nothing, so a push fetched at
		// start counts as handled.
		deliver(store.pushesFor(ME).get(0));
		assertNull(note(1));
	}
}
