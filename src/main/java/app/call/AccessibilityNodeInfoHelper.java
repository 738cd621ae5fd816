/*
 * Lets code that holds an accessibility node only as a plain Object read the node's text, class,
 * package, bounds, state flags and actions. It can also change the node's actions, class name and
 * scrollable flag. Each method casts the Object to AccessibilityNodeInfo and forwards the call,
 * and nothing is kept between calls.
 */
package app.call;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Static wrappers around AccessibilityNodeInfo methods that take the node as an Object.
 */
class AccessibilityNodeInfoHelper {

	/**
	 * Every method here casts obj without a check, so an argument that is not a node throws
	 * ClassCastException and null throws NullPointerException.
	 */
	public static void addAction(Object obj, int action) {
		((AccessibilityNodeInfo)obj).addAction(action);
	}

	/**
	 * The result is a bit mask; test one action with (getActions(obj) & action) != 0.
	 */
	public static int getActions(Object obj) {
		return ((AccessibilityNodeInfo)obj).getActions();
	}

	/**
	 * Fills the caller's Rect rather than allocating one, so outBounds must be non-null; the
	 * coordinates are relative to the parent.
	 */
	public static void getBoundsInParent(Object obj, Rect outBounds) {
		((AccessibilityNodeInfo)obj).getBoundsInParent(outBounds);
	}

	/**
	 * Same contract as getBoundsInParent, but in screen coordinates.
	 */
	public static void getBoundsInScreen(Object obj, Rect outBounds) {
		((AccessibilityNodeInfo)obj).getBoundsInScreen(outBounds);
	}

	public static CharSequence getClassName(Object obj) {
		return ((AccessibilityNodeInfo)obj).getClassName();
	}

	public static CharSequence getContentDescription(Object obj) {
		return ((AccessibilityNodeInfo)obj).getContentDescription();
	}

	public static CharSequence getPackageName(Object obj) {
		return ((AccessibilityNodeInfo)obj).getPackageName();
	}

	/**
	 * Like the other text getters, this may return null when the node has no such value.
	 */
	public static CharSequence getText(Object obj) {
		return ((AccessibilityNodeInfo)obj).getText();
	}

	public static boolean isCheckable(Object obj) {
		return ((AccessibilityNodeInfo)obj).isCheckable();
	}

	public static boolean isChecked(Object obj) {
		return ((AccessibilityNodeInfo)obj).isChecked();
	}

	public static boolean isClickable(Object obj) {
		return ((AccessibilityNodeInfo)obj).isClickable();
	}

	public static boolean isEnabled(Object obj) {
		return ((AccessibilityNodeInfo)obj).isEnabled();
	}

	public static boolean isFocusable(Object obj) {
		return ((AccessibilityNodeInfo)obj).isFocusable();
	}

	public static boolean isFocused(Object obj) {
		return ((AccessibilityNodeInfo)obj).isFocused();
	}

	public static boolean isLongClickable(Object obj) {
		return ((AccessibilityNodeInfo)obj).isLongClickable();
	}

	public static boolean isPassword(Object obj) {
		return ((AccessibilityNodeInfo)obj).isPassword();
	}

	public static boolean isScrollable(Object obj) {
		return ((AccessibilityNodeInfo)obj).isScrollable();
	}

	public static boolean isSelected(Object obj) {
		return ((AccessibilityNodeInfo)obj).isSelected();
	}

	public static void setClassName(Object obj, CharSequence className) {
		((AccessibilityNodeInfo)obj).setClassName(className);
	}

	public static void setScrollable(Object obj, boolean scrollable) {
		((AccessibilityNodeInfo)obj).setScrollable(scrollable);
	}
}
