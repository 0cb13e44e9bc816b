/*
 * Base class for the app's Robolectric tests, run against a local backend that answers the app's
 * requests. Before each test it starts that backend, empties its Store and resets the tap guard;
 * after each it lets leftover background replies drain. Helpers idle the main looper so replies
 * posted from worker threads reach the screens, simulate taps, GPS fixes and push broadcasts, and
 * read back toasts, started screens and what the backend recorded.
 */
package com.zentemex.family;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zentemex.utils.Utils;

import backend.Backend;
import backend.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Base of the app's tests: the backend replacement started and emptied, and helpers to wait and tap. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Store store;

	@Before
	public void startBackend() {
		// start runs before every test, and the store is then emptied so no test sees another's
		// accounts, pushes or requests.
		Backend.start();
		store = Backend.store();
		store.reset();
		// a new process: the double-tap guard's static has seen no tap (Robolectric's clock restarts)
		ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", -1000L);
	}

	/**
	 * Lets the work a test started settle inside it (the home posts its start from a 100 ms timer,
	 * replies arrive on worker threads), so that none of it reaches the next test's looper.
	 */
	@After
	public void settle() throws InterruptedException {
		// Sleeping lets worker threads finish, and idling then delivers their posted messages here
		// instead of in the next test.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until the condition holds (background threads post to it), or fails. */
	protected static void waitFor(BooleanSupplier condition) {
		// Up to 400 rounds of 25 ms, about 10 seconds; each round idles the looper first so
		// handler messages from worker threads run before the condition is checked.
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
		// One last check, so a timeout fails with this message.
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	/** A user's tap: later than the last one, so the code's double-tap guard lets it through. */
	protected static void tap(View view) {
		// Advancing the clock by a second puts each tap at least 1000 ms after the one before,
		// outside the 500 ms window of Utils.isFastDoubleClick.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// performClick returns false when the view has no click listener, so tapping a dead view
		// fails the test.
		assertTrue(view.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saves the phone number as the app does once signed in. */
	protected static void saveNumber(String phone) {
		// commit writes synchronously, so the next screen built reads the saved number.
		context().getSharedPreferences("userSetting", Context.MODE_PRIVATE).edit()
				.putString("phoneNum", phone).commit();
	}

	/** A registered account whose number this phone has saved, as after registering here. */
	protected Store.User signIn(String phone, String name) {
		// Every account created here has the password 123456.
		Store.User user = store.addUser(phone, "123456", name);
		saveNumber(phone);
		context().getSharedPreferences("userSetting", Context.MODE_PRIVATE).edit()
				.putString("userName", name).commit();
		return user;
	}

	/** The host's own position (what GPS would report). */
	protected static void hostAt(double latitude, double longitude, float accuracy) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled first so the simulated fix reaches listeners.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(fix);
	}

	/** Delivers a push as the push service does: the MESSAGE broadcast with its JSON. */
	protected static void deliver(String messageString) {
		// setPackage limits the broadcast to this app's receivers, and idling runs them before
		// returning.
		context().sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE")
				.setPackage(context().getPackageName()).putExtra("message_string", messageString));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The push types the backend recorded for a recipient, in order. */
	protected List<String> pushTypes(String phone) {
		List<String> types = new ArrayList<String>();
		for (String push : store.pushesFor(phone)) {
			try {
				// A push that is not JSON or has no messageType fails the test.
				types.add(new JSONObject(push).getString("messageType"));
			} catch (JSONException e) {
				throw new AssertionError(e);
			}
		}
		return types;
	}

	/** No request line in the backend's access log names a password: they go in request bodies. */
	protected void passwordsStayOutOfUrls() {
		// Lowercasing catches Password= and other casings as well.
		for (String line : store.requestLines())
			assertFalse(line, line.toLowerCase().contains("password="));
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The class name of the screen the activity started last, or null. */
	protected static String started(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so a second call gives the next
		// one or null.
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
	}
}
