/*
 * Tests startup under Robolectric by reading the service and activity starts that the app shadow
 * records. The splash asks for the AppContext service, Host.startService creates it, and after 3 s
 * the login screen replaces the splash. A second launch skips the splash, and once the account
 * state is 1 a launch opens the tabs. The boot receiver asks for the service only when
 * start-at-boot is stored as true, and the started service then registers the remembered account.
 */
package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ellazo.BootBroadcastReceiver;
import com.ellazo.PortApplication;
import com.ellazo.ui.PortActivityLogin;
import com.ellazo.ui.PortActivityLogo;
import com.ellazo.ui.PortTabActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Launching the app (splash, service, login) and starting it at boot. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final PortApplication app = (PortApplication) Host.app();

	@After
	public void tearDown() {
		Host.stopService();
	}

	@Test
	public void launchShowsSplashStartsServiceThenLogin() throws Exception {
		assertFalse(app.initialized);
		PortActivityLogo logo = Robolectric.buildActivity(PortActivityLogo.class).setup().get();
		Intent asked = shadowOf(app).peekNextStartedService();
		assertEquals(AppContext.class.getName(), asked.getComponent().getClassName());
		// The splash only requests the service; Host.startService creates it, and after that
		// initialized and component are set.
		Host.startService();
		assertTrue(app.initialized);
		assertNotNull(app.component);

		// The splash stays for 3 s, then the login screen replaces it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(app).peekNextStartedActivity());
		assertFalse(logo.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Host.next(PortActivityLogin.class);
		assertTrue(logo.isFinishing());

		// A second launch skips the splash and starts no second service.
		PortActivityLogo again = Robolectric.buildActivity(PortActivityLogo.class).setup().get();
		assertNull(shadowOf(app).peekNextStartedService());
		assertTrue(again.isFinishing());
		Host.next(PortActivityLogin.class);

		// Once registered, a launch opens the tabs.
		app.component.accountManager.setState(1, null);
		while (shadowOf(app).getNextStartedActivity() != null) {
			// the open login screens follow the state to the tabs too
		}
		// The queue was drained above, so the next started activity is the one this launch asks
		// for.
		Robolectric.buildActivity(PortActivityLogo.class).setup();
		assertEquals(PortTabActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bootStartsServiceOnlyWhenAllowedAndLogsIn() throws Exception {
		SharedPreferences settings = app.getSharedPreferences("setting", Context.MODE_PRIVATE);
		String key = app.getString(com.voipmost.kkmeet.R.string.prefrence_start_at_boottime);
		// Never stored: R.bool.start_at_boottime (false) applies.
		boot();
		// peek leaves the queue as it is; null means no service start was requested.
		assertNull(shadowOf(app).peekNextStartedService());
		settings.edit().putBoolean(key, false).commit();
		boot();
		assertNull(shadowOf(app).peekNextStartedService());

		// A remembered default account from an earlier run.
		app.startService(new Intent(app, AppContext.class));
		Host.startService();
		Account account = new Account();
		account.name = "boot1";
		account.password = "pw";
		account.rememberMe = 1;
		app.component.accountManager.saveAccount(account);
		Host.stopService();

		settings.edit().putBoolean(key, true).commit();
		boot();
		Intent asked = shadowOf(app).peekNextStartedService();
		assertNotNull("boot start", asked);
		assertTrue(asked.getBooleanExtra("autostarted", false));
		Host.startService();
		SipEngine engine = app.component;
		// The autostarted service registers the saved account within 10 s, and sdk.user shows it
		// logged in as boot1.
		Host.waitFor(() -> engine.accountManager.getState() == 1, 10000);
		assertEquals("boot1", engine.sdk.user);
	}

	private void boot() {
		// The receiver is called directly as a new instance, not through a broadcast.
		new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
	}
}
