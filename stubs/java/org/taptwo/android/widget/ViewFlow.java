// Replacement for ViewFlow's ViewFlow, written from the app's callers: a horizontal pager that
// lays out one page per adapter item side by side; a horizontal swipe moves to the next or
// previous page and snaps to it; the FlowIndicator is told the current page.
package org.taptwo.android.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;

public class ViewFlow extends ViewGroup {

	private final int mTouchSlop;
	private FlowIndicator mIndicator;
	private int mCurrent;
	private float mDownX;
	private int mDownScrollX;
	private boolean mDragging;

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(Adapter adapter, int initialPosition) {
		// Every adapter item gets its view made and added at once, whereas the library's ViewFlow
		// keeps only a few pages on either side of the current one loaded.
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++)
			addView(adapter.getView(i, null, this));
		mCurrent = initialPosition;
		scrollTo(mCurrent * getWidth(), 0);
		notifyIndicator();
	}

	public void setFlowIndicator(FlowIndicator indicator) {
		mIndicator = indicator;
		notifyIndicator();
	}

	/** Keeps the current page when the size changes. */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		requestLayout();
	}

	private void notifyIndicator() {
		if (mIndicator != null)
			mIndicator.onSwitched(mCurrent, getChildCount());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(i * w, 0, (i + 1) * w, b - t);
		scrollTo(mCurrent * w, 0);
	}

	/**
	 * The page is reached with a single jump; the library's ViewFlow scrolls there with an
	 * animation and also turns a fast fling into a page change, while here only the drag distance
	 * counts.
	 */
	private void snapTo(int page) {
		mCurrent = Math.max(0, Math.min(page, getChildCount() - 1));
		scrollTo(mCurrent * getWidth(), 0);
		notifyIndicator();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onDown(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop)
				mDragging = true;
			break;
		}
		return mDragging;
	}

	private void onDown(MotionEvent ev) {
		mDownX = ev.getX();
		mDownScrollX = getScrollX();
		mDragging = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onDown(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(dx) > mTouchSlop)
				mDragging = true;
			if (mDragging) {
				int max = Math.max(0, (getChildCount() - 1) * getWidth());
				scrollTo(Math.max(0, Math.min(max, (int) (mDownScrollX - dx))), 0);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int page = mCurrent;
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && mDragging
					&& Math.abs(dx) > Math.max(mTouchSlop, getWidth() / 4))
				page += dx < 0 ? 1 : -1;
			mDragging = false;
			snapTo(page);
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
