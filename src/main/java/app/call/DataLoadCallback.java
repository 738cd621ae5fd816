package app.call;

public final class DataLoadCallback implements DataLoadListener<Object> {

    final ContactDetailActivity activity;

    DataLoadCallback(ContactDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDataLoaded() {
        activity.dismissProgress();
        // Uses the first item's id, so items must not be empty here.
        activity.contact = activity.repository.findContact(activity.items.get(0).id);
        if(activity.contact != null) {
            activity.items = activity.contact.details;
            // Adapter changes go through runOnUiThread.
            this.activity.runOnUiThread(new NotifyAdapterRunnable(this));
        }
    }
}
