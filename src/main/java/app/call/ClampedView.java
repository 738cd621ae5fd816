package app.call;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class ClampedView extends View {
	public ClampedView(Context paramContext, AttributeSet paramAttributeSet,
			int paramInt) {
		super(paramContext, paramAttributeSet, paramInt);
		// Starts invisible unless the layout already made it GONE or INVISIBLE.
		if (getVisibility() == View.VISIBLE)
			setVisibility(INVISIBLE);
	}

	public ClampedView(Context paramContext, AttributeSet paramAttributeSet) {
		this(paramContext, paramAttributeSet, 0);
	}

	public ClampedView(Context paramContext) {
		this(paramContext, null);
	}

	/**
	 * Draws nothing, so it only occupies its measured space.
	 */
	public void draw(Canvas paramCanvas) {
	}

	/**
	 * Fits a wanted size to a spec. With AT_MOST 100, wanted 150 gives 100. EXACTLY always gives
	 * the spec size.
	 */
	private static int constrainToSpec(int paramInt1, int paramInt2) {
		int mode = View.MeasureSpec.getMode(paramInt2);
		int size = View.MeasureSpec.getSize(paramInt2);
		switch (mode) {
		case View.MeasureSpec.AT_MOST:
			return Math.min(paramInt1, size);
		case View.MeasureSpec.EXACTLY:
			return size;
		case View.MeasureSpec.UNSPECIFIED:
			return paramInt1;
		}
		return paramInt1;
	}

	protected void onMeasure(int paramInt1, int paramInt2) {
		setMeasuredDimension(
				constrainToSpec(getSuggestedMinimumWidth(), paramInt1),
				constrainToSpec(getSuggestedMinimumHeight(), paramInt2));
	}
}
