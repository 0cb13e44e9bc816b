/*
 * Contract for a desk panel: build its view, find its controls, attach listeners, and accept a
 * FlipperLayout open listener.
 */
package com.zentemex.family.desk;

import android.view.View;

public interface DeskBaseInterface {
	/**
	 * 返回view
	 */
	public View getView();

	/**
	 * 查找控件
	 */

	public void findViewById();

	/**
	 * 设置事件
	 */
	public void setListener();

	/**
	 * 设置打开监听事件
	 * 
	 * @param listener
	 */
	public void setOnOpenListener(FlipperLayout.OnOpenListener listener);
}
