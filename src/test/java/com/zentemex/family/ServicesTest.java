package com.zentemex.family;

import static org.junit.Assert.assertEquals;

import cn.jpush.android.api.JPushInterface;

import com.zentemex.family.desk.DesktopActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Services no job test above runs through: the JPush id home reports (UpdateJiguangIdService). */
public class ServicesTest extends AppTest {
	@Test
	public void homeReportsTheJPushId() {
		signIn("13800000001", "张三");
		Robolectric.buildActivity(DesktopActivity.class).setup();
		waitFor(() -> !store.user("13800000001").jiguangId.isEmpty());
		assertEquals(JPushInterface.getRegistrationID(context()), store.user("13800000001").jiguangId);
	}
}
