/*
 * Declares toolbar operations: setup, logo, a menu built through a MenuFilter matcher, window
 * callback, title and subtitle text.
 */
package app.call;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.Window;

public interface ToolbarDelegate {

    void setup();

    void setLogoRes(int iconRes);

    void setLogo(Drawable drawable);

    void initMenu(Menu menu, MenuFilter.Matcher matcher);

    void setWindowCallback(Window.Callback callback);

    void setTitle(CharSequence title);

    void setSubtitleRes(int subtitleRes);
}
