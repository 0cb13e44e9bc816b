// Replacement for ViewFlow's CircleFlowIndicator, written from the app's callers: a View that
// draws one dot per page of its ViewFlow, the current page's dot filled, the others as rings.
package org.taptwo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleFlowIndicator extends View implements FlowIndicator {

	private final Paint mActive = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mInactive = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private int mPosition, mCount;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The radius and both colours are fixed in this stub, whereas the library's
		// CircleFlowIndicator reads them from the layout's XML attributes.
		mRadius = 4 * getResources().getDisplayMetrics().density;
		mActive.setColor(0xFF2E7DD7);
		mInactive.setColor(0xFF9E9E9E);
		mInactive.setStyle(Paint.Style.STROKE);
		mInactive.setStrokeWidth(mRadius / 3);
	}

	@Override
	public void onSwitched(int position, int count) {
		mPosition = position;
		if (count != mCount) {
			mCount = count;
			requestLayout();
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = (int) (mCount * 4 * mRadius) + getPaddingLeft() + getPaddingRight();
		int h = (int) (3 * mRadius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// dots 4 radii apart, centred in the view
		float left = (getWidth() - mCount * 4 * mRadius) / 2 + 2 * mRadius;
		float y = getHeight() / 2f;
		for (int i = 0; i < mCount; i++)
			canvas.drawCircle(left + i * 4 * mRadius, y, mRadius, i == mPosition ? mActive : mInactive);
	}
}
