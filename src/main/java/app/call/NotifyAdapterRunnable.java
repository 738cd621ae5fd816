/*
 * Notifies the loader activity's adapter that its data changed; DataLoadCallback posts it with
 * runOnUiThread.
 */
package app.call;

final class NotifyAdapterRunnable implements Runnable {
    private DataLoadCallback loader;

    NotifyAdapterRunnable(DataLoadCallback loader) {
        super();
        this.loader = loader;
    }

    @Override
    public final void run() {
        this.loader.activity.adapter.notifyDataSetChanged();
    }
}
