/*
 * Margin layout params that add a gravity value, built from defaults, from XML attributes, from
 * generic params or by copying another instance.
 */
package app.call;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

public class ActionBarLayoutParams extends android.view.ViewGroup.MarginLayoutParams {
	public int gravity;

	public ActionBarLayoutParams() {
		super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		gravity = 0;
		// Params made in code default to start-aligned and vertically centered.
		gravity = Gravity.START | Gravity.CENTER_VERTICAL;
	}

	public ActionBarLayoutParams(Context context, AttributeSet attributeset) {
		super(context, attributeset);
		gravity = 0;
		TypedArray typedarray = context.obtainStyledAttributes(attributeset,
				TextAppearanceAttrs.ActionBarLayout);
		// A missing layout_gravity attribute yields 0.
		gravity = typedarray
				.getInt(TextAppearanceAttrs.ActionBarLayout_android_layout_gravity,
						0);
		// The styled attributes are recycled once gravity has been read.
		typedarray.recycle();
	}

	public ActionBarLayoutParams(android.view.ViewGroup.LayoutParams layoutparams) {
		super(layoutparams);
		// Generic params carry no gravity, so it stays 0.
		gravity = 0;
	}

	public ActionBarLayoutParams(ActionBarLayoutParams actionbarlayoutparams) {
		super(actionbarlayoutparams);
		gravity = 0;
		gravity = actionbarlayoutparams.gravity;
	}
}
