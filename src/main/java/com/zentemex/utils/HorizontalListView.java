/*
 * Lays out every adapter item side by side from left to right and scrolls the row by dragging. An
 * adapter change marks the list dirty; the next measure pass rebuilds all child views from the
 * adapter, layout places them edge to edge and records the total width, and scrollTo keeps the
 * offset inside that width. Touch handling takes the gesture from the children once the finger
 * moves past the touch slop.
 */
package com.zentemex.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 横向列表：从左到右排列adapter的每一行，左右拖动滚动
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * Starts true so the first measure fills the list; reset sets it again and fillList clears it.
	 */
	private boolean mDataChanged = true;
	/**
	 * Sum of child widths from the last layout, used as the right limit for scrolling.
	 */
	private int mContentWidth;
	private float mLastX;
	private boolean mDragging;

	/**
	 * Both a data change and an invalidation lead to a full rebuild on the next measure.
	 */
	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			reset();
		}

		@Override
		public void onInvalidated() {
			reset();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The old adapter is unregistered first so its later changes no longer reset this view.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		reset();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	private void reset() {
		mDataChanged = true;
		requestLayout();
		invalidate();
	}

	private void fillList() {
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			// No view is recycled: every item view is created from a null convertView on each
			// rebuild.
			View child = mAdapter.getView(i, null, this);
			LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = generateDefaultLayoutParams();
			}
			addViewInLayout(child, -1, params, true);
		}
		mDataChanged = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mDataChanged) {
			fillList();
		}
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Width is unspecified so each child takes its natural width; height follows the
			// parent's spec, and the tallest child sets this view's height.
			measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		mContentWidth = x;
		// Re-applies the clamp against the new content width, e.g. when items were removed and the
		// old offset now lies past the end.
		scrollTo(getScrollX(), 0);
	}

	@Override
	public void scrollTo(int x, int y) {
		// Clamps to 0..contentWidth-width: with content 500 and width 300, x=250 becomes 200; when
		// the content is narrower than the view the upper bound is negative and x becomes 0.
		super.scrollTo(Math.max(0, Math.min(x, mContentWidth - getWidth())), 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = ev.getX();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Past the slop the gesture becomes a drag, and returning true from then on sends the
			// rest of it to onTouchEvent instead of the children.
			if (Math.abs(ev.getX() - mLastX) > ViewConfiguration.get(getContext())
					.getScaledTouchSlop()) {
				mDragging = true;
				mLastX = ev.getX();
			}
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// A finger moving left scrolls right: last x 200 and now 150 gives +50.
			scrollTo(getScrollX() + (int) (mLastX - ev.getX()), 0);
			mLastX = ev.getX();
		}
		// Always true so the view keeps receiving the rest of the gesture's events.
		return true;
	}
}
