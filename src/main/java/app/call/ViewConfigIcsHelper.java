/*
 * Tells whether the device has a hardware menu key.
 */
package app.call;

import android.view.ViewConfiguration;

class ViewConfigIcsHelper {
    static boolean hasPermanentMenuKey(ViewConfiguration config) {
        return config.hasPermanentMenuKey();
    }
}
