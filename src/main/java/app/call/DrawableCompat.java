/*
 * Groups Drawable state, mirroring, tint and ripple hotspot calls under one class that holds no
 * state of its own.
 */
package app.call;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Drawable calls made through one place; each goes straight to the platform method.
 */
final class DrawableCompat {
    /**
     * Ends any running state-change animation so the drawable shows its current state at once.
     */
    static void jumpToCurrentState(Drawable drawable) {
        drawable.jumpToCurrentState();
    }

    static void setAutoMirrored(Drawable drawable, boolean mirrored) {
        drawable.setAutoMirrored(mirrored);
    }

    static boolean isAutoMirrored(Drawable drawable) {
        return drawable.isAutoMirrored();
    }

    /**
     * setTint applies one color for every state, while setTintList picks the color by the
     * drawable's state.
     */
    static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }

    static void setTintList(Drawable drawable, ColorStateList tint) {
        drawable.setTintList(tint);
    }

    static void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
        drawable.setTintMode(tintMode);
    }

    /**
     * The hotspot is the touch point, in the drawable's coordinates, that ripple-style drawables
     * grow from.
     */
    static void setHotspot(Drawable drawable, float x, float y) {
        drawable.setHotspot(x, y);
    }

    static void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
        drawable.setHotspotBounds(left, top, right, bottom);
    }
}
