package app.call;

public final class DataLoadCallback implements DataLoadListener<Object> {

    final ContactDetailActivity activity;

    DataLoadCallback(ContactDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDataLoaded() {
        ContactDetailActivity.dismissProgressDialog(activity);
        // Looks the contact up by the first item's number, so items must not be empty here.
        activity.contact = activity.contacts.getContactByName(((ContactItem) activity.items.get(0)).value);
        if(activity.contact != null) {
            activity.items = activity.contact.items;
            // Adapter changes go through runOnUiThread.
            this.activity.runOnUiThread(new NotifyAdapterRunnable(this));
        }
    }
}
