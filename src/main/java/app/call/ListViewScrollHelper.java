/*
 * Chooses by SDK level how the scroll is carried out: KitKat and later go to ListViewCompatApi19,
 * and earlier versions use ListViewCompatLegacy.
 */
package app.call;

import android.os.Build;
import android.widget.ListView;

public final class ListViewScrollHelper {
    public static void setSelectionFromTop(ListView listView, int offset) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ListViewCompatApi19.setSelectionFromTop(listView, offset);
        } else {
            ListViewCompatLegacy.setSelectionFromTopLegacy(listView, offset);
        }
    }
}
