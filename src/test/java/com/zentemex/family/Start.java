/*
 * Prints the launcher screen as an indented text tree. Once StartHelpActivity is set up, print
 * walks the decor view depth first and writes one line for each visible text view, leaf view or
 * container with an app id.
 */
package com.zentemex.family;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start in its host (run by the README's start command, not by the test run): the backend
 * replacement is started, Robolectric creates DemoApplication and the launcher StartHelpActivity as
 * Android would, and what the launcher shows is printed.
 */
public class Start extends AppTest {

	@Test
	public void start() {
		Activity launcher = Robolectric.buildActivity(StartHelpActivity.class).setup().get();
		waitFor(() -> true);
		System.out.println("== " + launcher.getClass().getSimpleName() + " ==");
		print(launcher.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		// A view that is not visible is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Empty text prints the hint in brackets, so empty input fields still show what they
			// are for.
			System.out.println(indent + view.getClass().getSimpleName() + ": "
					+ (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		} else if (!(view instanceof ViewGroup) || view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
			// Containers print only when their id is above 0x7f000000, the range of the app's own
			// resource ids. This leaves out framework wrappers, though their children are still
			// indented one step deeper.
			System.out.println(indent + view.getClass().getSimpleName());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
