// Replacement for Android-PullToRefresh's PullToRefreshBase, written from the app's callers: a
// vertical LinearLayout holding a small "last updated" TextView above the refreshable view. A
// touch drag that starts with the view at its top and pulls down past a threshold (mode
// PULL_FROM_START), or at its bottom and pulls up (PULL_FROM_END), calls onRefresh once on
// release; the widget then stays refreshing until onRefreshComplete(). DISABLED blocks the pull.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	protected final T mRefreshableView;
	protected OnLastItemVisibleListener mOnLastItemVisibleListener;
	private final TextView mLabel;
	private final int mTouchSlop, mThreshold;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mRefreshing, mReady, mPulling;
	private float mDownY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mLabel = new TextView(context);
		mLabel.setTextSize(12);
		mLabel.setVisibility(GONE);
		addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = (int) (64 * getResources().getDisplayMetrics().density);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
	}

	public ILoadingLayout getLoadingLayoutProxy() {
		// Shows the label above the list at once and keeps it shown; the library puts it in the
		// loading header, seen only while pulling or refreshing.
		return label -> {
			mLabel.setText(label);
			mLabel.setVisibility(VISIBLE);
		};
	}

	/** Pull distance of the gesture in the direction the mode allows (negative = wrong way). */
	private float pullDistance(MotionEvent ev) {
		float dy = ev.getY() - mDownY;
		return mMode == Mode.PULL_FROM_END ? -dy : dy;
	}

	private void onDown(MotionEvent ev) {
		mDownY = ev.getY();
		mPulling = false;
		mReady = !mRefreshing && (mMode == Mode.PULL_FROM_START && isReadyForPullStart()
				|| mMode == Mode.PULL_FROM_END && isReadyForPullEnd());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onDown(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mReady && pullDistance(ev) > mTouchSlop)
				mPulling = true;
			break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onDown(ev);
			return mMode != Mode.DISABLED;
		case MotionEvent.ACTION_MOVE:
			if (mReady && pullDistance(ev) > mTouchSlop)
				mPulling = true;
			return true;
		case MotionEvent.ACTION_UP:
			if (mPulling && !mRefreshing && pullDistance(ev) >= mThreshold) {
				// This flag only blocks new pulls until onRefreshComplete(); no spinner or header
				// is shown, unlike the library, which holds its loading header open meanwhile.
				mRefreshing = true;
				if (mOnRefreshListener != null)
					mOnRefreshListener.onRefresh(this);
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			mPulling = mReady = false;
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
