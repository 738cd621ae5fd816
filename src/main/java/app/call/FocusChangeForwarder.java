/*
 * Reports focus changes of the view it is attached to as focus changes of the owning CallScreen.
 * The screen's focusChangeListener is read at each event, and nothing happens when it is null.
 */
package app.call;

import android.view.View;

final class FocusChangeForwarder implements View.OnFocusChangeListener {
    private CallScreen owner;

    FocusChangeForwarder(CallScreen owner) {
        this.owner = owner;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (this.owner.focusChangeListener != null) {
            this.owner.focusChangeListener.onFocusChange(this.owner, hasFocus);
        }
    }
}
