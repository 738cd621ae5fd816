package app.call;

import android.app.Activity;
import android.view.OrientationEventListener;

/**
 * Device orientation listener of the call screen. The video orientation stays as the fragment and
 * the video selector set it (landscape or portrait), so readings change nothing.
 */
final class OrientationHelper extends OrientationEventListener {

    OrientationHelper(AvCallFragment fragment, Activity activity) {
        super(activity);
    }

    @Override
    public final void onOrientationChanged(int orientation) {
    }
}
