package app.call;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Popup shown by a call-screen button (video selector, DTMF pad). The caller sets the content
 * view; a touch outside or the back key dismisses it.
 */
final class SelectorPopup {
    private View anchor;
    View contentView;
    PopupWindow popupWindow;

    SelectorPopup(View anchor) {
        this.anchor = anchor;
        popupWindow = new PopupWindow(anchor.getContext());
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xCC000000));
    }

    /** Shows the popup at the anchor, below it or above it where there is room. */
    void show() {
        popupWindow.showAsDropDown(anchor);
    }
}
