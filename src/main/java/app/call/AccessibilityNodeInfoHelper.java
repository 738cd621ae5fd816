package app.call;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Static wrappers around AccessibilityNodeInfo methods that take the node as an Object.
 */
class AccessibilityNodeInfoHelper {

	/**
	 * Every method casts obj to AccessibilityNodeInfo, so any other object throws
	 * ClassCastException and null throws NullPointerException.
	 */
	public static void addAction2(Object obj, int action) {
		((AccessibilityNodeInfo)obj).addAction(action);
	}

	public static int getActions2(Object obj) {
		return ((AccessibilityNodeInfo)obj).getActions();
	}

	/**
	 * The bounds are written into the caller's Rect rather than returned.
	 */
	public static void getBoundsInParent2(Object obj, Rect outBounds) {
		((AccessibilityNodeInfo)obj).getBoundsInParent(outBounds);
	}

	/**
	 * Screen bounds are written into the caller's Rect.
	 */
	public static void getBoundsInScreen2(Object obj, Rect outBounds) {
		((AccessibilityNodeInfo)obj).getBoundsInScreen(outBounds);
	}

	public static CharSequence getClassName2(Object obj) {
		return ((AccessibilityNodeInfo)obj).getClassName();
	}

	public static CharSequence getContentDescription2(Object obj) {
		return ((AccessibilityNodeInfo)obj).getContentDescription();
	}

	public static CharSequence getPackageName2(Object obj) {
		return ((AccessibilityNodeInfo)obj).getPackageName();
	}

	public static CharSequence getText2(Object obj) {
		return ((AccessibilityNodeInfo)obj).getText();
	}

	public static boolean isCheckable2(Object obj) {
		return ((AccessibilityNodeInfo)obj).isCheckable();
	}

	public static boolean isChecked2(Object obj) {
		return ((AccessibilityNodeInfo)obj).isChecked();
	}

	public static boolean isClickable2(Object obj) {
		return ((AccessibilityNodeInfo)obj).isClickable();
	}

	public static boolean isEnabled2(Object obj) {
		return ((AccessibilityNodeInfo)obj).isEnabled();
	}

	public static boolean isFocusable2(Object obj) {
		return ((AccessibilityNodeInfo)obj).isFocusable();
	}

	public static boolean isFocused2(Object obj) {
		return ((AccessibilityNodeInfo)obj).isFocused();
	}

	public static boolean isLongClickable2(Object obj) {
		return ((AccessibilityNodeInfo)obj).isLongClickable();
	}

	public static boolean isPassword2(Object obj) {
		return ((AccessibilityNodeInfo)obj).isPassword();
	}

	public static boolean isScrollable2(Object obj) {
		return ((AccessibilityNodeInfo)obj).isScrollable();
	}

	public static boolean isSelected2(Object obj) {
		return ((AccessibilityNodeInfo)obj).isSelected();
	}

	/**
	 * This changes the node passed in; nothing is returned.
	 */
	public static void setClassName2(Object obj, CharSequence className) {
		((AccessibilityNodeInfo)obj).setClassName(className);
	}

	public static void setScrollable3(Object obj, boolean scrollable) {
		((AccessibilityNodeInfo)obj).setScrollable(scrollable);
	}
}
