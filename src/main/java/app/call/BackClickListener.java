package app.call;

import android.app.Activity;
import android.view.View;

/**
 * Finishes the chat screen through hostActivity, which onCreate sets to itself.
 */
final class BackClickListener implements View.OnClickListener {
    private FormViews activity;

    BackClickListener(FormViews activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ((Activity)this.activity.hostActivity).finish();
    }
}
