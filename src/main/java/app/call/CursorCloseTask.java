/*
 * Runnable that passes a null cursor to changeCursor when the CallScreen's adapter is a
 * CursorBackedAdapter. A missing adapter or any other kind is left alone.
 */
package app.call;

import android.database.Cursor;

final class CursorCloseTask implements Runnable {
    private CallScreen host;

    CursorCloseTask(CallScreen host) {
        this.host = host;
    }

    @Override
    public final void run() {
        if (this.host.adapter != null && (this.host.adapter instanceof CursorBackedAdapter)) {
            this.host.adapter.changeCursor((Cursor) null);
        }
    }
}
