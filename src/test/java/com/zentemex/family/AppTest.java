package com.zentemex.family;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import backend.Backend;
import backend.Store;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base of the app's tests: the backend replacement started and emptied, and helpers to wait and tap. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Store store;

	@Before
	public void startBackend() {
		Backend.start();
		store = Backend.store();
		store.reset();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until the condition holds (background threads post to it), or fails. */
	protected static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	/** A user's tap: later than the last one, so the code's double-tap guard lets it through. */
	protected static void tap(View view) {
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertTrue(view.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saves the phone number as the app does once signed in. */
	protected static void saveNumber(String phone) {
		context().getSharedPreferences("userSetting", Context.MODE_PRIVATE).edit()
				.putString("phoneNum", phone).commit();
	}
}
