package app.call;

import android.widget.CompoundButton;

final class HistoryCheckedListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    private ListViewHost activity;
    HistoryCheckedListener(ListViewHost activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Tab changes refresh through the history list rather than touching the adapter directly.
        activity.history.getItemList().update(null, null);
    }
}
