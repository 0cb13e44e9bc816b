/*
 * Measures every child to its own full size and positions them by mScreenState: in state 1, every
 * child except the first is shifted right by OPEN_RATE of the width. open() and close() switch the
 * state, show or hide the cover (child 2) and call requestLayout() so onLayout reapplies the
 * offset. At least three children are required, since both methods use getChildAt(2).
 */
package com.zentemex.family.desk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * 左侧菜单的容器。子view依次为：[0]菜单，[1]地图，[2]空白遮盖。
 * 状态0：地图在前面盖住菜单；状态1：地图和遮盖右移，露出菜单，点露出的地图部分关闭菜单。
 */
public class FlipperLayout extends ViewGroup {

	/** 菜单打开时地图右移的比例 */
	private static final float OPEN_RATE = 0.8f;
	private int mScreenState = 0;

	public FlipperLayout(Context context) {
		super(context);
	}

	public interface OnOpenListener {
		public void open();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		// Example: width 1000 px when open gives an offset of 800. The menu stays at 0–1000, while
		// the map and cover are laid out at 800–1800, leaving a 200 px strip of the map visible on
		// the right.
		int offset = mScreenState == 1 ? (int) (width * OPEN_RATE) : 0;
		for (int i = 0; i < getChildCount(); i++) {
			int left = i == 0 ? 0 : offset;
			getChildAt(i).layout(left, 0, left + width, b - t);
		}
	}

	/**
	 * 打开菜单：地图右移，遮盖接收点击来关闭菜单
	 */
	public void open() {
		mScreenState = 1;
		View cover = getChildAt(2);
		cover.setVisibility(View.VISIBLE);
		cover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close(getChildAt(1));
			}
		});
		requestLayout();
	}

	/**
	 * 关闭菜单：view回到左边显示在前面
	 */
	public void close(View view) {
		mScreenState = 0;
		getChildAt(2).setVisibility(View.GONE);
		view.setVisibility(View.VISIBLE);
		requestLayout();
	}

	public int getScreenState() {
		return mScreenState;
	}
}
