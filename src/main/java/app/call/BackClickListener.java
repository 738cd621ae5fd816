/*
 * Click handler that closes the FormViews chat screen it was built with by calling that activity's
 * finish method.
 */
package app.call;

import android.view.View;

/**
 * Finishes the chat screen.
 */
final class BackClickListener implements View.OnClickListener {
    private FormViews activity;

    BackClickListener(FormViews activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.finish();
    }
}
