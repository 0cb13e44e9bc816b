/*
 * Covers the family-binding round trip between two accounts on the test backend. An invitation is
 * sent, resent and withdrawn, accepted or refused, and a member is removed. Tests often create
 * pending checks with direct calls to the backend's HTTP endpoints and then open the screen with
 * the check id as an extra. The store and push log are then read to confirm server state and
 * notifications. The screens' network work is asynchronous, so results are awaited with waitFor on
 * the toast or the store.
 */
package com.zentemex.family;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentemex.family.desk.DesktopActivity;
import com.zentemex.map.DemoApplication;
import com.zentemex.utils.CustomerHttpClient;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Family binding: invite, resend, withdraw, accept and remove. */
public class FamilyBindTest extends AppTest {
	static final String ME = "13800000001", MOM = "13800000002", DAD = "13800000003";

	/**
	 * Builds a screen with string extras given as key, value pairs; an odd count fails with an
	 * array index error on the missing value.
	 */
	private Activity open(Class<? extends Activity> screen, String... extras) {
		Intent intent = new Intent(context(), screen);
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Fills the number and presses submit; a null answer leaves the caller to check the outcome
	 * itself, such as the SMS dialog.
	 */
	private void invite(Activity bind, String number, String answer) {
		((EditText) bind.findViewById(R.id.babyPhoneNumEditText)).setText(number);
		tap(bind.findViewById(R.id.buttonLinearLayout));
		// Submission goes to the server off the main thread, so the toast is awaited rather than
		// read once.
		if (answer != null)
			waitFor(() -> answer.equals(toast()));
	}

	/**
	 * Raw text of the server's family list for a number; callers test membership by substring.
	 */
	private static String family(String phone) throws Exception {
		return CustomerHttpClient.get("http://api.example/jsp/pos/getMyFamily.jsp?phoneNum=" + phone);
	}

	/**
	 * Id of the oldest pending check, as the string the screens take as an extra; it throws when
	 * no check is pending.
	 */
	private String checkId() {
		return "" + store.checks().get(0).checkId;
	}

	@Test
	public void inviteMemberAndEachRefusal() {
		signIn(ME, "我");
		store.addUser(MOM, "123456", "妈妈");
		Activity bind = open(BindFamilyActivity.class);
		invite(bind, "", "请输入家人的手机号码");
		invite(bind, ME, "自己不能添加验证自己");
		// A number unknown to the server gets a dialog offering an SMS invitation instead of a
		// check.
		invite(bind, "13900000009", null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("13900000009还未进行下载注册"));
		tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		Intent sms = shadowOf(bind).getNextStartedActivity();
		// Action and URI are joined to check both in one assertion.
		assertEquals(Intent.ACTION_SENDTO + " smsto:13900000009", sms.getAction() + " " + sms.getData());
		// A registered number creates a check from ME to MOM, finishes the screen and pushes
		// WAITBIND to the invitee.
		invite(bind, MOM, "发起验证成功，请等待对方同意。");
		assertTrue(bind.isFinishing());
		assertEquals(ME + MOM, store.checks().get(0).phoneNumA + store.checks().get(0).phoneNumB);
		waitFor(() -> pushTypes(MOM).equals(Arrays.asList("WAITBIND")));
		// A second invitation to the same number is refused, and the store still holds only one
		// check.
		invite(open(BindFamilyActivity.class), MOM, "手机号:" + MOM + "已经成功发起了验证或者已经验证已经通过了，不需要重新发起验证。");
		assertEquals(1, store.checks().size());
	}

	@Test
	public void resendThenWithdrawInvitation() throws Exception {
		signIn(ME, "我");
		store.addUser(MOM, "123456", "妈妈");
		// Creates the check directly on the backend; this sends no push, so the single WAITBIND
		// below comes from the resend.
		CustomerHttpClient.get("http://j.app.example/jsp/addCheck.jsp?phoneNumA=" + ME + "&phoneNumB=" + MOM);
		Activity again = open(BindFamilyAgainActivity.class, "checkId", checkId(), "phoneNumB", MOM);
		assertEquals(MOM, text(again, R.id.phoneNumTextView));
		tap(again.findViewById(R.id.buttonLinearLayout));
		waitFor(() -> "发送成功".equals(toast()));
		assertEquals(Arrays.asList("WAITBIND"), pushTypes(MOM));
		again = open(BindFamilyAgainActivity.class, "checkId", checkId(), "phoneNumB", MOM);
		// The delete row withdraws the pending check, leaving none on the server.
		tap(again.findViewById(R.id.delLinearLayout));
		waitFor(() -> ("已经删除与手机号:" + MOM + "的家人验证请求").equals(toast()));
		assertTrue(store.checks().isEmpty());
		// a withdrawn invitation can no longer be resent
		tap(open(BindFamilyAgainActivity.class, "checkId", "0", "phoneNumB", MOM).findViewById(R.id.buttonLinearLayout));
		waitFor(() -> "发送失败,请尝试删除验证再添加试试看".equals(toast()));
		assertEquals(1, pushTypes(MOM).size());
	}

	@Test
	public void acceptInvitationOnInvitedSide() throws Exception {
		store.addUser(ME, "123456", "我");
		store.addUser(DAD, "123456", "爸爸");
		signIn(MOM, "妈妈");
		// DAD's invitation is stored first, so checkId() returns it until it is refused, then
		// returns ME's.
		CustomerHttpClient.get("http://j.app.example/jsp/addCheck.jsp?phoneNumA=" + DAD + "&phoneNumB=" + MOM);
		CustomerHttpClient.get("http://j.app.example/jsp/addCheck.jsp?phoneNumA=" + ME + "&phoneNumB=" + MOM);
		// one is refused, the other accepted
		tap(open(BindFamilyPassActivity.class, "checkId", checkId(), "phoneNumA", DAD).findViewById(R.id.delLinearLayout));
		waitFor(() -> ("已经拒绝手机号:" + DAD + "的家人验证请求").equals(toast()));
		String id = checkId();
		tap(open(BindFamilyPassActivity.class, "checkId", id, "phoneNumA", ME).findViewById(R.id.buttonLinearLayout));
		waitFor(() -> "已经通过验证，绑定成家人成功".equals(toast()));
		// Accepting consumes the last check, binds ME and MOM only, and pushes BINDSUCCESS to the
		// inviter.
		assertTrue(store.checks().isEmpty());
		assertTrue(family(ME).contains(MOM) && !family(DAD).contains(MOM));
		waitFor(() -> pushTypes(ME).equals(Arrays.asList("BINDSUCCESS")));
		// an invitation already answered fails
		tap(open(BindFamilyPassActivity.class, "checkId", id, "phoneNumA", ME).findViewById(R.id.buttonLinearLayout));
		// Replaying the accepted id finds no check, and the screen reports it as a network
		// failure.
		waitFor(() -> "操作失败,请查看网络情况".equals(toast()));
	}

	@Test
	public void removeMemberFromAccount() throws Exception {
		signIn(ME, "我");
		store.addUser(MOM, "123456", "妈妈");
		store.addUser(DAD, "123456", "爸爸");
		store.bind(ME, MOM);
		store.bind(ME, DAD);
		Activity user = open(UserActivity.class);
		tap(user.findViewById(R.id.deleteFamilyLinearLayout));
		// The bindings exist on the server, but the app's family list is still empty until the
		// home screen loads it.
		assertEquals("您还没有添加成功任何家人", toast());
		// Building the home screen fills the shared family list, so the next tap opens the delete
		// screen instead of toasting.
		Robolectric.buildActivity(DesktopActivity.class).setup();
		waitFor(() -> DemoApplication.getInstance().getFamilyList().size() == 2);
		tap(user.findViewById(R.id.deleteFamilyLinearLayout));
		assertEquals(DeleteFamilyActivity.class.getName(), started(user));
		Activity delete = open(DeleteFamilyActivity.class);
		ListView list = (ListView) delete.findViewById(R.id.listView);
		waitFor(() -> list.getChildCount() == 2);
		View row = list.getChildAt(0);
		assertEquals(MOM, ((TextView) row.findViewById(R.id.phoneNumTextView)).getText());
		tap(row);
		// Confirming the dialog deletes on the server, pushes DELBIND to the removed member and
		// drops the row, leaving DAD.
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> pushTypes(MOM).contains("DELBIND"));
		assertEquals("删除成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(DAD, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.phoneNumTextView)).getText());
		assertFalse(family(ME).contains(MOM));
		// a binding already gone on the server is not removed here
		CustomerHttpClient.get("http://j.family-service.example/jsp/delFamily.jsp?phoneNum=" + ME + "&phoneNum2=" + DAD);
		waitFor(() -> list.getChildCount() == 1);
		tap(list.getChildAt(0));
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> "删除失败，请查看网络状况".equals(toast()));
		assertEquals(1, list.getAdapter().getCount());
	}
}
