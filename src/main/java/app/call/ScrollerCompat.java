/*
 * Reads the current fling velocity from an object that must be an OverScroller; any other type
 * throws ClassCastException.
 */
package app.call;

import android.widget.OverScroller;

class ScrollerCompat {
	public static float getVelocity(Object scroller) {
		OverScroller os = (OverScroller) scroller;
		float currentVelocity = os.getCurrVelocity();
		return currentVelocity;
	}
}
