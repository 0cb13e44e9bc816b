package com.zentemex.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zentemex.family.desk.DesktopActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.taptwo.android.widget.ViewFlow;

public class AccountTest extends AppTest {

	@Test
	public void launcherShowsNumberFieldOrOpensHome() {
		Activity start = Robolectric.buildActivity(StartHelpActivity.class).setup().get();
		assertEquals(View.VISIBLE, start.findViewById(R.id.phoneNumEditText).getVisibility());
		assertNotNull((ViewFlow) start.findViewById(R.id.viewflow));

		store.addUser("13800000001", "123456", "张三");
		saveNumber("13800000001");
		Activity again = Robolectric.buildActivity(StartHelpActivity.class).setup().get();
		Intent next = shadowOf(again).getNextStartedActivity();
		assertEquals(DesktopActivity.class.getName(), next.getComponent().getClassName());
	}
}
