// Replacement for ViewFlow's FlowIndicator, written from the app's callers: what ViewFlow tells
// the indicator passed to setFlowIndicator.
package org.taptwo.android.widget;

public interface FlowIndicator {
	/** The current page is now {@code position} of {@code count} pages. */
	void onSwitched(int position, int count);
}
