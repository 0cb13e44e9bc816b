/*
 * Robolectric tests of the app's messaging screens against the in-process backend Store. Messages
 * and position fixes are seeded straight into the store or through SendMessageService, and then
 * the chat, notice, check-in, quick-message and SOS activities are built. The tests read their
 * list rows through the adapter, and also check toasts, started activities, stored messages and
 * pushes. The @Before method signs in ME and binds KID to ME, and most tests then call loadFamily
 * before opening a chat. Sends, loads and location fixes finish later than the call that starts
 * them, so each result is awaited with waitFor before it is asserted.
 */
package com.zentemex.family;

import static com.zentemex.family.MemberTest.loadFamily;
import static com.zentemex.family.MemberTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import backend.Store;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvirex.SendPushService;
import com.zentemex.family.desk.DesktopActivity;
import com.zentemex.family.desk.MessageActivity;
import com.zentemex.family.desk.MessageSystemActivity;
import com.zentemex.family.desk.MyMessageListActivity;
import com.zentemex.po.MessagePO;
import com.zentemex.po.MessageSystemPO;
import com.zentemex.po.PosPO;
import com.zentemex.service.CacheManager;
import com.zentemex.service.GetPosService;
import com.zentemex.service.SendMessageService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Chat, check-in, quick messages, SOS, notices and a message's position. */
public class MessageTest extends AppTest {
	/**
	 * Uses the same two numbers as MemberTest, so its static loadFamily and next work on the
	 * accounts bound here.
	 */
	static final String ME = MemberTest.ME, KID = MemberTest.KID;

	@Before
	public void family() {
		signIn(ME, "我");
		// 小明 is the name the chat header and the detail screens show for KID.
		store.addUser(KID, "123456", "小明");
		store.bind(ME, KID);
	}

	/** A message as a phone of the family sends it. */
	void says(String from, String to, String text, int type, int posTime) {
		// The count is taken before sending, so the wait ends only when this message has landed,
		// not an earlier one.
		int n = store.messages().size();
		new SendMessageService().sendMessage(context(), null, from, to, text, type, posTime);
		waitFor(() -> store.messages().size() > n);
	}

	/**
	 * Assumes store.messages() is in arrival order; on an empty store get(-1) throws.
	 */
	Store.Msg last() {
		List<Store.Msg> all = store.messages();
		return all.get(all.size() - 1);
	}

	static ActivityController<MessageActivity> chat() {
		// The extra names the member the chat is with; without it the screen shows the error toast
		// checked in the first test.
		Intent i = new Intent(context(), MessageActivity.class).putExtra("selectType", KID);
		return Robolectric.buildActivity(MessageActivity.class, i).setup();
	}

	static ListView rows(Activity a) {
		// The adapter sits on the ListView inside the pull-to-refresh wrapper, not on the wrapper.
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	static int count(Activity a) {
		ListView l = rows(a);
		// Returns 0 until the first load sets an adapter, so waitFor can poll from the moment the
		// screen opens.
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount();
	}

	/** Row i as shown. */
	static View row(Activity a, int i) {
		ListView l = rows(a);
		// A null convertView makes the adapter build a fresh row from its current data, so no
		// recycled view hides a change.
		return l.getAdapter().getView(i, null, l);
	}

	/** The bubble of a row (mine on the left, the member's on the right). */
	static TextView bubble(Activity a, int i) {
		View r = row(a, i);
		// Each row holds both sides; whichever side's layout is visible holds the message text.
		return r.findViewById(r.findViewById(R.id.leftLinearLayout).getVisibility() == View.VISIBLE
				? R.id.leftMessageTextView : R.id.rightMessageTextView);
	}

	static String line(Activity a, int i, int id) {
		return ((TextView) row(a, i).findViewById(id)).getText().toString();
	}

	static String said(Activity a, int i) {
		return bubble(a, i).getText().toString();
	}

	/** A finger pulls the list down from its top. */
	static void pull(Activity a) {
		// The pull only starts from the top, and the looper is idled so the selection is applied
		// before the gesture.
		rows(a).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		View v = a.findViewById(R.id.pull_refresh_list);
		long t = SystemClock.uptimeMillis();
		int[] ys = { 10, 200, 400, 400 };
		// Down at y 10, moves to 200 and 400, then up at 400, 50 ms apart at x 100: a 390-pixel
		// drag down that is then released.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int k = 0; k < 4; k++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * k, actions[k], 100, ys[k], 0));
	}

	static boolean imageAt(CharSequence s, String tag) {
		// Only the first occurrence of the tag is checked, and it must be covered by exactly one
		// ImageSpan; a plain String fails the Spanned cast.
		int at = s.toString().indexOf(tag);
		return at >= 0 && ((Spanned) s).getSpans(at, at + tag.length(), ImageSpan.class).length == 1;
	}

	@Test
	public void historyIsSortedWithEmojiHelpInRedAndPositionMark() {
		// The returned fix time, passed as a message's posTime, is what ties the check-in message
		// to this position.
		int t = store.addFix(KID, 39915000, 116404000, 30, 0, 50);
		// Type 4 is a chat text, type 2 a check-in with no text but a position, and type 1 a help
		// call to "all", which still shows in this chat.
		says(ME, KID, "你好[微笑]", 4, 0);
		says(KID, ME, "", 2, t);
		says(KID, "all", "", 1, 0);
		loadFamily();
		Activity a = chat().get();
		waitFor(() -> count(a) == 3);
		assertEquals("与小明的消息", text(a, R.id.tv_head));
		assertEquals("你好[微笑]", said(a, 0));
		assertTrue(imageAt(bubble(a, 0).getText(), "[微笑]"));
		assertEquals(MessagePO.MESSAGE_CHECK_CONTENT + "[pos]", said(a, 1));
		assertTrue(imageAt(bubble(a, 1).getText(), "[pos]"));
		assertEquals(MessagePO.MESSAGE_HELP_CONTENT, said(a, 2));
		assertEquals(Color.RED, bubble(a, 2).getCurrentTextColor());

		Robolectric.buildActivity(MessageActivity.class).setup();
		assertEquals("出错了", toast());
	}

	@Test
	public void messagesOfTheSameSecondSortAsEqual() {
		// the chat's and the notices' sort: a contract the list sort can rely on, or it may throw
		loadFamily();
		// Both comparators are private fields read reflectively; equal utcTime values must compare
		// as 0.
		Comparator<Object> chat = ReflectionHelpers.getField(chat().get(), "comparator");
		Comparator<Object> notices = ReflectionHelpers.getField(Robolectric.buildActivity(MessageSystemActivity.class).setup().get(), "comparator");
		MessagePO m = new MessagePO(), n = new MessagePO();
		MessageSystemPO s = new MessageSystemPO(), u = new MessageSystemPO();
		m.utcTime = n.utcTime = s.utcTime = u.utcTime = 1700000000;
		assertEquals(0, chat.compare(m, n));
		assertEquals(0, notices.compare(s, u));
	}

	@Test
	public void olderMessagesComeWithAPull() throws InterruptedException {
		// Odd i is sent by KID and even i by ME, so the two sides alternate.
		for (int i = 1; i <= 13; i++) {
			says(i % 2 == 0 ? ME : KID, i % 2 == 0 ? KID : ME, "第" + i + "条", 4, 0);
			// The pause puts messages 1–3 in an earlier second than 4–13, so the first page of 10
			// ends cleanly at 第4条 and the pull brings the remaining 3.
			if (i == 3)
				Thread.sleep(1100); // the older ones were sent a moment before
		}
		loadFamily();
		Activity a = chat().get();
		waitFor(() -> count(a) == 10);
		assertEquals("第4条", said(a, 0));
		pull(a);
		waitFor(() -> count(a) == 13);
		assertEquals("没有更多数据了", toast());
		for (int i = 0; i < 13; i++)
			assertEquals("第" + (i + 1) + "条", said(a, i));
	}

	@Test
	public void sendingAMessageStoresShowsAndPushesIt() {
		loadFamily();
		Activity a = chat().get();
		TextView input = a.findViewById(R.id.et_sendmessage);
		// An empty input only toasts a prompt; nothing is stored or shown.
		tap(a.findViewById(R.id.btn_send));
		assertEquals("请输入聊天内容", toast());
		// a face from the emoji panel goes in as its [tag]; Back closes the panel, not the chat
		View panel = a.findViewById(R.id.ll_facechoose);
		tap(a.findViewById(R.id.btn_face));
		assertEquals(View.VISIBLE, panel.getVisibility());
		GridView faces = a.findViewById(R.id.vp_contains);
		// Grid item 0 is the 微笑 face; it enters the input as its tag with an image span.
		faces.performItemClick(null, 0, 0);
		assertTrue(imageAt(input.getText(), "[微笑]"));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(a.isFinishing());
		((EditText) input).append("晚上回家吃饭");
		tap(a.findViewById(R.id.btn_send));
		// The sent row appears, the input is cleared, and the stored content keeps the tag text in
		// front of the typed words.
		waitFor(() -> count(a) == 1);
		assertEquals("[微笑]晚上回家吃饭", said(a, 0));
		assertEquals("", input.getText().toString());
		Store.Msg m = last();
		assertEquals(ME + ">" + KID + ":4:[微笑]晚上回家吃饭", m.fromPhoneNum + ">" + m.toPhoneNum + ":" + m.type + ":" + m.content);
		waitFor(() -> pushTypes(KID).contains("MESSAGE"));

		// two sends at once through one service: each goes to its own recipient with its own text
		SendMessageService one = new SendMessageService();
		one.sendMessage(context(), null, ME, KID, "一", 4, 0);
		one.sendMessage(context(), null, ME, "all", "二", 3, 0);
		// The store then holds 3 messages, and subList(1, 3) is the two new ones; they are sorted
		// because the two sends may land in either order.
		waitFor(() -> store.messages().size() == 3);
		List<String> sent = new ArrayList<String>();
		for (Store.Msg s : store.messages().subList(1, 3))
			sent.add(s.toPhoneNum + ":" + s.type + ":" + s.content);
		Collections.sort(sent);
		assertEquals("[" + KID + ":4:一, all:3:二]", sent.toString());
	}

	@Test
	public void aMessagesPositionOnTheDetailAndTheLiveMap() {
		int t = store.addFix(KID, 39915000, 116404000, 30, 2, 50);
		says(ME, KID, "在哪", 4, 0);
		says(KID, ME, "", 2, t);
		loadFamily();
		Activity a = chat().get();
		waitFor(() -> count(a) == 2);
		// A plain chat row carries no position, so tapping it leaves the progress bar hidden and
		// opens nothing.
		tap(row(a, 0));
		assertEquals(View.GONE, a.findViewById(R.id.progressBarView).getVisibility());
		// The check-in row opens its detail screen only after its position is fetched, hence the
		// wait.
		tap(row(a, 1));
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Activity d = next(shadowOf(a).getNextStartedActivity(), MessagePosDetialActivity.class);
		assertEquals("消息和位置详情", text(d, R.id.tv_head));
		assertEquals("小明发给我", text(d, R.id.fromToTextView));
		assertEquals(MessagePO.MESSAGE_CHECK_CONTENT, text(d, R.id.contentTextView));
		assertEquals("50", text(d, R.id.batteryLevelTextView));
		// The latitude is printed with more digits and a 高德 label; the address line fills in
		// later, so it is awaited.
		assertTrue(text(d, R.id.latTextView).matches("39\\.92\\d+\\(高德\\)"));
		assertEquals("30米", text(d, R.id.radusTextView));
		waitFor(() -> text(d, R.id.addTextView).startsWith("北纬39.92"));

		// The live map screen repeats the detail's sender, longitude and address and centres the
		// map at the same latitude with zoom 14.
		tap(d.findViewById(R.id.posImageView));
		Activity live = next(shadowOf(d).getNextStartedActivity(), MessagePosDetialActivity2.class);
		assertEquals("小明发给我", text(live, R.id.fromToTextView));
		assertEquals(text(d, R.id.lngTextView), text(live, R.id.lngTextView));
		waitFor(() -> text(live, R.id.addTextView).equals(text(d, R.id.addTextView)));
		BaiduMap map = ((MapView) live.findViewById(R.id.mapView)).getMap();
		assertEquals(text(d, R.id.latTextView), map.getMapStatus().target.latitude + "(高德)");
		assertEquals(14f, map.getMapStatus().zoom, 0f);
	}

	/** Runs a check-in screen started by `from` to its end; returns the detail screen. */
	Activity checkIn(Activity from) {
		// Callers must set the host fix with hostAt(39.915, 116.404, 12) first; the 12 m radius
		// and the address come from it.
		Activity c = next(shadowOf(from).getNextStartedActivity(), CheckPosActivity.class);
		waitFor(() -> shadowOf(c).peekNextStartedActivity() != null);
		Activity d = next(shadowOf(c).getNextStartedActivity(), CheckPosDetialActivity.class);
		assertEquals("12米", text(d, R.id.radusTextView));
		waitFor(() -> text(d, R.id.addTextView).equals("北纬39.915000,东经116.404000附近"));
		return d;
	}

	@Test
	public void checkInSendsMyPositionToAllOrToOne() {
		hostAt(39.915, 116.404, 12);
		Activity home = Robolectric.buildActivity(DesktopActivity.class).setup().get();
		// Check-in from the desktop goes to "all" and needs the family list loaded first.
		waitFor(() -> !com.zentemex.map.DemoApplication.getInstance().getFamilyList().isEmpty());
		tap(home.findViewById(R.id.btn_check));
		checkIn(home);
		Store.Msg m = last();
		assertEquals(ME + ">all:2", m.fromPhoneNum + ">" + m.toPhoneNum + ":" + m.type);
		uploaded();
		waitFor(() -> pushTypes(KID).contains("CHECKPOS"));

		// From the chat, check-in goes only to KID; the chat is paused while the check-in screen
		// runs and shows the new row once resumed.
		ActivityController<MessageActivity> chat = chat();
		Activity a = chat.get();
		waitFor(() -> count(a) == 1);
		tap(a.findViewById(R.id.btn_check));
		chat.pause();
		Activity d = checkIn(a);
		assertEquals("已经把位置发送给小明", text(d, R.id.targetTextView));
		assertEquals(ME + ">" + KID + ":2", last().fromPhoneNum + ">" + last().toPhoneNum + ":" + last().type);
		waitFor(() -> Collections.frequency(pushTypes(KID), "CHECKPOS") == 2);
		chat.resume();
		waitFor(() -> count(a) == 2);
	}

	/** A phone's newest position as the server gives it. */
	static PosPO fixOf(String phone) {
		// The one-element array carries the result out of the anonymous Handler; the first entry
		// of the list is taken as the newest fix.
		PosPO[] got = new PosPO[1];
		new GetPosService().get(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				got[0] = ((List<PosPO>) m.obj).get(0);
			}
		}, phone);
		waitFor(() -> got[0] != null);
		return got[0];
	}

	/** My position was uploaded (as host GPS gave it) and the last message carries it. */
	void uploaded() {
		PosPO p = fixOf(ME);
		// The last message's posTime equals the uploaded fix's time, which is how a message finds
		// its position.
		assertEquals(last().posTime, p.utcTime);
		assertEquals("39.915,116.404,12", p.getLatlng().latitude + "," + p.getLatlng().longitude + "," + p.radius);
	}

	/** Whether the screen's location client is still running. */
	static boolean locating(Activity a) {
		// Both the screen's location service and its client are private fields read reflectively.
		Object service = ReflectionHelpers.getField(a, "locateBaiduPosService");
		return ((LocationClient) ReflectionHelpers.getField(service, "mLocClient")).isStarted();
	}

	@Test
	public void checkInWithoutAPositionGivesUpAfter30Seconds() throws InterruptedException {
		// The check-in screen is built first so its 30-second timeout runs while the other two
		// screens are tried.
		ActivityController<CheckPosActivity> check = Robolectric.buildActivity(CheckPosActivity.class).setup();
		// left while still locating: a quick message with my position cancelled, an SOS after its countdown
		ActivityController<ChatPosActivity> chatPos = Robolectric.buildActivity(ChatPosActivity.class).setup();
		// The first quick-message button starts locating; cancel and then destroy must stop the
		// client.
		tap(chatPos.get().findViewById(R.id.buttonLinearLayout1));
		assertTrue(locating(chatPos.get()));
		tap(chatPos.get().findViewById(R.id.cancelbutton));
		chatPos.pause().stop().destroy();
		assertFalse(locating(chatPos.get()));
		ActivityController<WarnHelpPosActivity> sos = Robolectric.buildActivity(WarnHelpPosActivity.class).setup();
		waitFor(() -> locating(sos.get()));
		sos.pause().stop().destroy();
		assertFalse(locating(sos.get()));

		Activity c = check.get();
		Thread.sleep(30000); // the screen's timeout runs on a java.util.Timer, on the wall clock
		waitFor(c::isFinishing);
		assertEquals("签到失败，请查看网络状况或者安全软件阻止了获取位置权限", toast());
		check.pause().stop().destroy();
		// The client is stopped and none of the three screens stored a message.
		assertFalse(locating(c));
		assertTrue(store.messages().isEmpty());
	}
	@Test
	public void quickMessagesWithMyPositionGoToAll() {
		hostAt(39.915, 116.404, 12);
		// The first button sends its preset text when the custom box is empty; okButton sends the
		// custom text trimmed, so " 我到了 " is stored as "我到了". Both go to "all" as type 3.
		int[] buttons = { R.id.buttonLinearLayout1, R.id.okButton };
		String[] texts = { "要晚点了,一会儿才到", "我到了" };
		for (int k = 0; k < 2; k++) {
			Activity c = Robolectric.buildActivity(ChatPosActivity.class).setup().get();
			((TextView) c.findViewById(R.id.msgEditText)).setText(k == 1 ? " 我到了 " : "");
			tap(c.findViewById(buttons[k]));
			waitFor(() -> shadowOf(c).peekNextStartedActivity() != null);
			Activity d = next(shadowOf(c).getNextStartedActivity(), ChatPosDetialActivity.class);
			assertEquals("12米", text(d, R.id.radusTextView));
			waitFor(() -> text(d, R.id.addTextView).equals("北纬39.915000,东经116.404000附近"));
			assertEquals(ME + ">all:3:" + texts[k], last().fromPhoneNum + ">" + last().toPhoneNum + ":" + last().type + ":" + last().content);
			uploaded();
		}
		waitFor(() -> Collections.frequency(pushTypes(KID), "CHATPOS") == 2);
		// okButton with no custom text only prompts.
		tap(Robolectric.buildActivity(ChatPosActivity.class).setup().get().findViewById(R.id.okButton));
		assertEquals("请输入自定义的消息内容", toast());
	}

	@Test
	public void quickMessagesAreEditedOnlyWhenAllThreeAreGiven() {
		Activity c = Robolectric.buildActivity(ChatPosActivity.class).setup().get();
		// The editor button closes the picker and opens the editor with the current presets.
		tap(c.findViewById(R.id.editorButton));
		assertTrue(c.isFinishing());
		Activity e = next(shadowOf(c).getNextStartedActivity(), ChatPosEditorActivity.class);
		assertEquals("已经出发，正在路上", text(e, R.id.msgEditText2));
		((TextView) e.findViewById(R.id.msgEditText1)).setText("到楼下了");
		((TextView) e.findViewById(R.id.msgEditText2)).setText(" ");
		((TextView) e.findViewById(R.id.msgEditText3)).setText("在开会");
		// A message of only a space counts as empty, and nothing is saved until all three are
		// given.
		tap(e.findViewById(R.id.buttonLinearLayout));
		assertEquals("请输入快捷消息2内容", toast());
		((TextView) e.findViewById(R.id.msgEditText2)).setText("马上到");
		tap(e.findViewById(R.id.buttonLinearLayout));
		assertEquals("编辑成功", toast());
		assertTrue(e.isFinishing());
		// A fresh picker shows the three saved texts, so the edit is persisted and not only kept
		// in memory.
		Activity again = Robolectric.buildActivity(ChatPosActivity.class).setup().get();
		assertEquals("到楼下了马上到在开会", text(again, R.id.msgTextView1) + text(again, R.id.msgTextView2) + text(again, R.id.msgTextView3));
	}

	@Test
	public void sosSendsHelpAfterTheCountdownUnlessCancelled() {
		hostAt(39.915, 116.404, 12);
		// Cancelling closes the screen before its countdown ends; the single message and single
		// HELP push asserted below prove that it sent nothing.
		Activity cancelled = Robolectric.buildActivity(WarnHelpPosActivity.class).setup().get();
		tap(cancelled.findViewById(R.id.buttonLinearLayout));
		assertTrue(cancelled.isFinishing());
		Activity w = Robolectric.buildActivity(WarnHelpPosActivity.class).setup().get();
		// The countdown is seen at 3 before the help is sent and the detail screen opens.
		waitFor(() -> text(w, R.id.secondTextView).equals("3"));
		waitFor(() -> shadowOf(w).peekNextStartedActivity() != null);
		Activity d = next(shadowOf(w).getNextStartedActivity(), WarnHelpPosDetialActivity.class);
		assertEquals("12米", text(d, R.id.radusTextView));
		waitFor(() -> text(d, R.id.addTextView).equals("北纬39.915000,东经116.404000附近"));
		assertEquals(ME + ">all:1", last().fromPhoneNum + ">" + last().toPhoneNum + ":" + last().type);
		uploaded();
		waitFor(() -> pushTypes(KID).contains("HELP"));
		assertEquals(1, store.messages().size());
		assertEquals(1, Collections.frequency(pushTypes(KID), "HELP"));
	}

	@Test
	public void openChatReloadsWhenTheMemberSendsAMessage() {
		loadFamily();
		Activity a = chat().get();
		// An empty chat toasts that there is no history.
		waitFor(() -> "没有历史消息".equals(toast()));
		says(KID, ME, "在吗", 4, 0);
		// The push is sent and delivered by hand; the open chat reloads on it and shows the new
		// message.
		new SendPushService().send(KID, ME, "MESSAGE", "在吗", null);
		waitFor(() -> !store.pushesFor(ME).isEmpty());
		deliver(store.pushesFor(ME).get(0));
		waitFor(() -> count(a) == 1);
		assertEquals("在吗", said(a, 0));
	}

	@Test
	public void myMessagesListsTheFamilyAndOpensAChat() {
		// With no family loaded, the list screen only toasts.
		Robolectric.buildActivity(MyMessageListActivity.class).setup();
		assertEquals("您还没有添加家人成员,无法查看您和家人的消息内容", toast());
		loadFamily();
		Activity l = Robolectric.buildActivity(MyMessageListActivity.class).setup().get();
		// Idling lets the ListView lay out its children, so getChildAt(0) is not null.
		shadowOf(Looper.getMainLooper()).idle();
		View r = ((ListView) l.findViewById(R.id.listView)).getChildAt(0);
		assertEquals("小明", ((TextView) r.findViewById(R.id.userNameTextView)).getText().toString());
		assertEquals(KID, ((TextView) r.findViewById(R.id.phoneNumTextView)).getText().toString());
		tap(r);
		Activity chat = next(shadowOf(l).getNextStartedActivity(), MessageActivity.class);
		assertEquals("与小明的消息", text(chat, R.id.tv_head));
	}

	@Test
	public void systemNoticesPageByPullAndAreMarkedRead() throws InterruptedException {
		Thread.sleep(1100); // the two starting notices are older
		for (int i = 1; i <= 10; i++)
			store.addSystemMessage("公告" + i);
		CacheManager.systemMessageVer = 12; // as the version check at start sets it
		Activity a = Robolectric.buildActivity(MessageSystemActivity.class).setup().get();
		// Opening the screen records the current notice version as read.
		assertEquals(12, CacheManager.getReadSystemMessageVer(a));
		// The first page holds the 10 newest notices in ascending order; the pull adds the two
		// older welcome notices at the top, giving 12.
		waitFor(() -> count(a) == 10);
		assertEquals("公告1", line(a, 0, R.id.messageTextView));
		pull(a);
		waitFor(() -> count(a) == 12);
		assertEquals("没有更多数据了", toast());
		assertTrue(line(a, 0, R.id.messageTextView).startsWith("欢迎使用"));
		assertEquals("公告10", line(a, 11, R.id.messageTextView));
	}
}
