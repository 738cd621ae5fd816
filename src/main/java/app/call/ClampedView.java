/*
 * A view that never draws and sizes itself to its suggested minimum, clamped by the parent's
 * measure specs, so it takes up layout space without showing anything.
 */
package app.call;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class ClampedView extends View {
	public ClampedView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// A view set to VISIBLE is switched to INVISIBLE when it is built; GONE is left alone.
		if (getVisibility() == View.VISIBLE)
			setVisibility(INVISIBLE);
	}

	public ClampedView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ClampedView(Context context) {
		this(context, null);
	}

	/**
	 * Does not call super, so not even a background is drawn.
	 */
	public void draw(Canvas canvas) {
	}

	/**
	 * For a size of 40, AT_MOST 30 gives 30, EXACTLY 30 gives 30 and UNSPECIFIED gives 40.
	 */
	private static int constrainToSpec(int size, int measureSpec) {
		int mode = View.MeasureSpec.getMode(measureSpec);
		int specSize = View.MeasureSpec.getSize(measureSpec);
		switch (mode) {
		case View.MeasureSpec.AT_MOST:
			return Math.min(size, specSize);
		case View.MeasureSpec.EXACTLY:
			return specSize;
		case View.MeasureSpec.UNSPECIFIED:
			return size;
		}
		return size;
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(
				constrainToSpec(getSuggestedMinimumWidth(), widthMeasureSpec),
				constrainToSpec(getSuggestedMinimumHeight(), heightMeasureSpec));
	}
}
