/*
 * On older platforms, scrolls a ListView by y pixels by re-selecting the first visible row with
 * its top moved up by y. For example, a first row at top -20 with y = 30 becomes
 * setSelectionFromTop(pos, -50). A list with no child at index 0 is left unchanged.
 */
package app.call;

import android.view.View;
import android.widget.ListView;

class ListViewCompatLegacy {
    static void setSelectionFromTopLegacy(ListView listView, int y) {
        int pos = listView.getFirstVisiblePosition();
        if (pos != -1) {
            View firstVisiView = listView.getChildAt(0);

            if (null != firstVisiView)
            {
                int top = firstVisiView.getTop();
                listView.setSelectionFromTop(pos, top - y);
            }
        }
    }
}
