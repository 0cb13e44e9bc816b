// Stand-in for the Baidu map SDK's BitmapDescriptor: the picture of a marker or popup.
// Host output for tests: getBitmap(); getResourceId() for a picture from a resource (else 0) and
// getView() for one drawn from a view (else null), so a test can tell what is shown.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.view.View;

public class BitmapDescriptor {
	private final Bitmap bitmap;
	private final int resourceId;
	private final View view;

	BitmapDescriptor(Bitmap bitmap, int resourceId, View view) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
		this.view = view;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getResourceId() {
		return resourceId;
	}

	public View getView() {
		return view;
	}
}
