// Replacement for Android-PullToRefresh's ILoadingLayout: the one member the app calls on
// getLoadingLayoutProxy() (the label with the time of the last refresh).
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {
	void setLastUpdatedLabel(CharSequence label);
}
