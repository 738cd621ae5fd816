/*
 * Launches the splash activity with native graphics and saves a screenshot, then starts the
 * service. It idles the main looper for 3 s so the splash hands over to the login screen, which is
 * screenshot too, and each saved path is printed.
 */
package app.call;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ellazo.ui.PortActivityLogin;
import com.ellazo.ui.PortActivityLogo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The README's start: launches the app on its host and saves each screen it reaches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		PortActivityLogo logo = Robolectric.buildActivity(PortActivityLogo.class).setup().get();
		System.out.println("splash: " + Host.screenshot(logo, "1-splash"));
		Host.startService();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		PortActivityLogin login = Host.next(PortActivityLogin.class);
		System.out.println("login: " + Host.screenshot(login, "2-login"));
	}
}
