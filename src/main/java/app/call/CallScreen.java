package app.call;

import android.content.Context;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;

/**
 * A search-style panel with a suggestions adapter and a focus listener of its own.
 */
class CallScreen extends LinearLayout {
    CursorAdapter adapter;
    View.OnFocusChangeListener focusChangeListener;

    CallScreen(Context context) {
        super(context);
    }
}
