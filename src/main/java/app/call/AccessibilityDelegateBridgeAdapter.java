/*
 * Adapts the platform's View.AccessibilityDelegate to an AccessibilityDelegateBridge. Each of the
 * seven overrides passes its arguments straight to the bridge and returns the bridge's result
 * where the platform expects one. None of them calls super, so the platform's default handling
 * runs only if the bridge performs it.
 */
package app.call;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * A platform accessibility delegate that forwards every callback to a bridge.
 */
final class AccessibilityDelegateBridgeAdapter extends View.AccessibilityDelegate {
    /**
     * Set once in the constructor; every callback goes to this one bridge.
     */
    private final AccessibilityDelegateHelper.AccessibilityDelegateBridge bridge;

    AccessibilityDelegateBridgeAdapter(AccessibilityDelegateHelper.AccessibilityDelegateBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        return bridge.dispatchPopulateAccessibilityEvent(host, event);
    }

    @Override
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        bridge.onInitializeAccessibilityEvent(host, event);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        bridge.onInitializeAccessibilityNodeInfo(host, info);
    }

    @Override
    public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        bridge.onPopulateAccessibilityEvent(host, event);
    }

    @Override
    public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
        return bridge.onRequestSendAccessibilityEvent(host, child, event);
    }

    /**
     * The two send callbacks go to bridge methods with an on prefix, unlike the other five, which
     * keep the platform's names.
     */
    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        bridge.onSendAccessibilityEvent(host, eventType);
    }

    @Override
    public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
        bridge.onSendAccessibilityEventUnchecked(host, event);
    }
}
