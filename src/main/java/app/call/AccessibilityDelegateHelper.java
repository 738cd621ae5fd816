/*
 * Static helpers create accessibility delegates and call into them through Object handles, so
 * callers hold a delegate without naming View.AccessibilityDelegate. newAccessibilityDelegate
 * returns a plain platform delegate. newAccessibilityDelegateBridge wraps a caller's
 * AccessibilityDelegateBridge in an AccessibilityDelegateBridgeAdapter. Each forwarding method
 * casts its delegate argument back to View.AccessibilityDelegate and calls the platform method of
 * the same or matching name.
 */
package app.call;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

class AccessibilityDelegateHelper {

    /**
     * A bridge implementation supplies these callbacks. Node info arrives as Object, which matches
     * the Object-typed handles used throughout this class.
     */
    public static interface AccessibilityDelegateBridge {
        boolean dispatchPopulateAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent);

        void onInitializeAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent);

        void onInitializeAccessibilityNodeInfo(View view, Object object);

        void onPopulateAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent);

        boolean onRequestSendAccessibilityEvent(ViewGroup viewGroup, View view, AccessibilityEvent accessibilityEvent);

        void onSendAccessibilityEvent(View view, int i);

        void onSendAccessibilityEventUnchecked(View view, AccessibilityEvent accessibilityEvent);
    }

    
    public static Object newAccessibilityDelegate() {
        return new View.AccessibilityDelegate();
    }

    public static Object newAccessibilityDelegateBridge(AccessibilityDelegateBridge delegateBridge) {
        return new AccessibilityDelegateBridgeAdapter(delegateBridge);
    }

    /**
     * Every forwarding method casts without a check. The handle must therefore come from one of
     * the two factory methods or otherwise be a View.AccessibilityDelegate, or a
     * ClassCastException is thrown.
     */
    public static boolean dispatchPopulateAccessibilityEvent(Object delegate, View view, AccessibilityEvent accessibilityEvent) {
        return ((View.AccessibilityDelegate) delegate).dispatchPopulateAccessibilityEvent(view, accessibilityEvent);
    }

    public static void onInitializeAccessibilityEvent(Object delegate, View view, AccessibilityEvent accessibilityEvent) {
        ((View.AccessibilityDelegate) delegate).onInitializeAccessibilityEvent(view, accessibilityEvent);
    }

    /**
     * The node info argument is cast to AccessibilityNodeInfo, so only such objects may be passed.
     */
    public static void onInitializeAccessibilityNodeInfo(Object delegate, View view, Object object) {
        ((View.AccessibilityDelegate) delegate).onInitializeAccessibilityNodeInfo(view, (AccessibilityNodeInfo)object);
    }

    public static void onPopulateAccessibilityEvent(Object delegate, View view, AccessibilityEvent accessibilityEvent) {
        ((View.AccessibilityDelegate) delegate).onPopulateAccessibilityEvent(view, accessibilityEvent);
    }

    public static boolean onRequestSendAccessibilityEvent(Object delegate, ViewGroup viewGroup, View view, AccessibilityEvent accessibilityEvent) {
        return ((View.AccessibilityDelegate) delegate).onRequestSendAccessibilityEvent(viewGroup, view, accessibilityEvent);
    }

    /**
     * The int is the accessibility event type handed on to the platform delegate.
     */
    public static void sendAccessibilityEvent(Object delegate, View view, int n) {
        ((View.AccessibilityDelegate) delegate).sendAccessibilityEvent(view, n);
    }

    public static void sendAccessibilityEventUnchecked(Object delegate, View view, AccessibilityEvent accessibilityEvent) {
        ((View.AccessibilityDelegate) delegate).sendAccessibilityEventUnchecked(view, accessibilityEvent);
    }

}
