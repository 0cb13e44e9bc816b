/*
 * Drives the sign-in screens under Robolectric against the backend Store: the launcher that routes
 * a phone number to register or login, the disclaimer, registration, login, password reset and the
 * Back confirmation. Static helpers open a screen with phoneNum and userName extras, type into
 * fields and tap buttons. The tests then check toasts, started intents, the Store's records and
 * the number saved in CacheManager. The reset in AppTest gives each test an empty Store at the
 * start.
 */
package com.zentemex.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import backend.Store;

import com.zentemex.family.desk.DesktopActivity;
import com.zentemex.family.desk.DisclaimerActivity;
import com.zentemex.po.MyUserPO;
import com.zentemex.service.CacheManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.taptwo.android.widget.ViewFlow;

public class AccountTest extends AppTest {
	/**
	 * NEW is never in the Store before a test registers it; OLD is added by each test that needs
	 * an existing account.
	 */
	static final String NEW = "13800000002", OLD = "13800000003";

	@Test
	public void launcherShowsNumberFieldOrOpensHome() {
		// With no saved number the launcher shows the number field and the ViewFlow.
		Activity start = Robolectric.buildActivity(StartHelpActivity.class).setup().get();
		assertEquals(View.VISIBLE, start.findViewById(R.id.phoneNumEditText).getVisibility());
		assertNotNull((ViewFlow) start.findViewById(R.id.viewflow));

		store.addUser("13800000001", "123456", "张三");
		// Once a number the Store knows is saved, the launcher opens DesktopActivity directly.
		saveNumber("13800000001");
		Activity again = Robolectric.buildActivity(StartHelpActivity.class).setup().get();
		Intent next = shadowOf(again).getNextStartedActivity();
		assertEquals(DesktopActivity.class.getName(), next.getComponent().getClassName());
	}

	static <T extends Activity> T open(Class<T> screen, String phone, String name) {
		// A null name is still put as a userName extra, holding null.
		return Robolectric.buildActivity(screen, new Intent(context(), screen)
				.putExtra("phoneNum", phone).putExtra("userName", name)).setup().get();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Types the number on a fresh launcher and taps 下一步. */
	static Activity launcher(String phone) {
		Activity start = Robolectric.buildActivity(StartHelpActivity.class).setup().get();
		type(start, R.id.phoneNumEditText, phone);
		tap(start.findViewById(R.id.button));
		return start;
	}

	/** The screen the launcher opened on the server's answer. */
	static Intent launch(String phone) {
		Activity start = launcher(phone);
		// The launcher finishes only after the server answers, so waiting on isFinishing waits for
		// that answer.
		waitFor(start::isFinishing);
		return shadowOf(start).getNextStartedActivity();
	}

	@Test
	public void numberOnLauncherOpensRegisterOrLogin() {
		// Spaces count against the number: ' 1234567 ' is refused with a toast and nothing is
		// started.
		assertNull(started(launcher(" 1234567 ")));
		assertEquals("请输入您的真实的手机号", toast());
		// An eight-digit number the Store does not know still opens RegisterActivity, so the
		// launcher does not demand eleven digits.
		Intent register = launch("12345678");
		assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
		assertEquals("12345678", register.getStringExtra("phoneNum"));

		store.addUser(OLD, "123456", "李四");
		// The launcher's intent is fed into LoginActivity, which greets the user by the name the
		// Store holds.
		Activity login = Robolectric.buildActivity(LoginActivity.class, launch(OLD)).setup().get();
		assertEquals("欢迎回来李四，请输入您的密码", text(login, R.id.welcomeTextView));
	}

	@Test
	public void disclaimerOpensFromLauncherAndCloses() {
		Activity start = Robolectric.buildActivity(StartHelpActivity.class).setup().get();
		tap(start.findViewById(R.id.mianzeLinearLayout));
		assertEquals(DisclaimerActivity.class.getName(), started(start));
		Activity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
		assertEquals("免责声明", text(disclaimer, R.id.tv_head));
		tap(disclaimer.findViewById(R.id.btn_leftTop));
		assertTrue(disclaimer.isFinishing());
	}

	/** Fills the register form and taps register; returns the toast it gives. */
	static String register(Activity screen, String password, String again) {
		// Clearing the latest toast first lets waitFor see only the toast from this attempt.
		ShadowToast.reset();
		type(screen, R.id.userNameEditText, "王 五");
		type(screen, R.id.passwordEditText, password);
		type(screen, R.id.passwordEditText2, again);
		tap(screen.findViewById(R.id.registerButtonLinearLayout));
		waitFor(() -> toast() != null);
		return toast();
	}

	@Test
	public void registerStoresAccountAndOpensHome() {
		Activity screen = open(RegisterActivity.class, NEW, null);
		assertEquals(NEW, text(screen, R.id.phoneNumEditText));
		// Five characters is below the allowed length, then a mismatch is refused; neither attempt
		// reaches the Store.
		assertEquals("密码请输入6-12位数字或者字母", register(screen, "12345", "12345"));
		assertEquals("两次密码输入的不一致", register(screen, "123456", "654321"));
		assertNull(store.user(NEW));

		// Twelve characters, the top of the range, is accepted.
		assertEquals("已经注册成功", register(screen, "123456789012", "123456789012"));
		Store.User user = store.user(NEW);
		// The space typed into the name is gone from the stored name.
		assertEquals("王五", user.userName);
		assertEquals("123456789012", user.password);
		// Registering also saves the number as the signed-in one.
		assertEquals(NEW, CacheManager.getPhoneNum(screen));
		// DesktopActivity opens only after the success dialog's positive button is tapped.
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(DesktopActivity.class.getName(), started(screen));
		passwordsStayOutOfUrls();

		// A second registration of the same number is refused with this message.
		assertEquals("手机号:" + NEW + "已经注册，如果是您的手机号码，请使用找回密码功能",
				register(open(RegisterActivity.class, NEW, null), "111111", "111111"));
	}

	@Test
	public void loginChecksPasswordAndOpensHome() {
		store.addUser(OLD, "654321", "李四");
		Activity screen = open(LoginActivity.class, OLD, "李四");
		type(screen, R.id.passwordEditText, "123456");
		tap(screen.findViewById(R.id.loginButtonLinearLayout));
		// A wrong password leaves no saved number.
		waitFor(() -> "登录失败，密码错误！".equals(toast()));
		assertEquals("", CacheManager.getPhoneNum(screen));

		type(screen, R.id.passwordEditText, "654321");
		tap(screen.findViewById(R.id.loginButtonLinearLayout));
		waitFor(screen::isFinishing);
		assertEquals(DesktopActivity.class.getName(), started(screen));
		assertEquals(OLD, CacheManager.getPhoneNum(screen));
		// The application's myUser field is read directly to see the object the login stored.
		MyUserPO user = ReflectionHelpers.getField(screen.getApplication(), "myUser");
		assertEquals("李四", user.userName);
		passwordsStayOutOfUrls();
	}

	@Test
	public void forgottenPasswordIsResetOnceInTenMinutes() {
		store.addUser(OLD, "654321", "李四");
		Activity login = open(LoginActivity.class, OLD, "李四");
		tap(login.findViewById(R.id.forgetTextView));
		Intent next = shadowOf(login).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(ForgetActivity.class, next).setup().get();
		assertEquals(OLD, text(screen, R.id.phoneNumEditText));

		// Ten digits fail the reset screen's 11-digit check before any request is made.
		type(screen, R.id.phoneNumEditText, "1380000000");
		tap(screen.findViewById(R.id.buttonLinearLayout));
		assertEquals("请输入您的真实的11位手机号", toast());
		type(screen, R.id.phoneNumEditText, OLD);
		tap(screen.findViewById(R.id.buttonLinearLayout));
		waitFor(() -> toast().startsWith("已经成功发送出短信到手机号：" + OLD));
		assertEquals(OLD, store.passwordResets().get(0).phoneNum);
		// The password generated for the reset becomes the account's password.
		assertEquals(store.passwordResets().get(0).password, store.user(OLD).password);

		// A second request straight after is refused with this toast, and the Store still holds
		// one reset.
		tap(screen.findViewById(R.id.buttonLinearLayout));
		assertEquals("该功能10分钟内只能使用一次,请联系客服QQ：100000000", toast());
		assertEquals(1, store.passwordResets().size());
	}

	/** A Back press: down and release. */
	static void back(Activity screen) {
		// Sends the full press, down then up.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backOnRegisterOrLoginAsksBeforeLeaving() {
		for (Activity screen : new Activity[] { open(RegisterActivity.class, NEW, null), open(LoginActivity.class, OLD, "李四") }) {
			back(screen);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(context().getString(R.string.alert_dialog_msg), shadowOf(ask).getMessage().toString());
			// The negative button keeps the screen open; a second Back followed by the positive
			// button finishes it.
			tap(ask.getButton(AlertDialog.BUTTON_NEGATIVE));
			assertFalse(screen.isFinishing());
			back(screen);
			tap(ask.getButton(AlertDialog.BUTTON_POSITIVE));
			assertTrue(screen.isFinishing());
		}
	}
}
