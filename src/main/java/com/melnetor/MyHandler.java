/*
 * Android Handler subclass carrying one public boolean flag, initially false.
 */
package com.melnetor;

import android.os.Handler;

/**
 * 获取到Android中的Handler,增加是否可用flag
 *
 */
public class MyHandler extends Handler {
	
	public boolean isCanale = false;
}
