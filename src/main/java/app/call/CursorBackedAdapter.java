package app.call;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

/**
 * An adapter whose rows come from a cursor it owns.
 */
abstract class CursorBackedAdapter extends CursorAdapter {
    CursorBackedAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }
}
