package app.call;

import android.widget.ListView;

class ListViewCompatApi19 {
    /**
     * Scrolls the list by offset pixels.
     */
    static void setSelectionFromTop(ListView listView, int offset) {
        listView.scrollListBy(offset);
    }
}
