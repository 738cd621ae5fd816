/*
 * Checks that values stored in the "setting" preferences reach the SDK fields, both when a login
 * applies all of them and when onSettingChanged applies one. It also checks that the active
 * network decides whether registration proceeds. Each test writes preferences, drives the engine
 * from app.component through SipConfigurator or AccountManager, and then reads the public fields
 * the SDK keeps. startService records a start request for the AppContext service and has Host
 * create it, which also sets serviceContext; tearDown stops the service after every test.
 */
package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ellazo.PortApplication;
import com.portsip.PortSipSdk;
import com.voipmost.kkmeet.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.List;

/** Stored settings reach the SDK; connectivity gates registration. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final PortApplication app = (PortApplication) Host.app();
	private final SharedPreferences settings = app.getSharedPreferences("setting", Context.MODE_PRIVATE);

	@After
	public void tearDown() {
		Host.stopService();
	}

	@Test
	public void storedSettingsReachSdkAtLogin() throws Exception {
		// Index "3" should yield 640x480, and the G722 switch appends 9 to the default codecs 18,
		// 8, 0. Noise reduction sets ans to 1, and range "20000" becomes the audio minimum.
		settings.edit().putString(key(R.string.prefrence_video_resolution), "3")
				.putBoolean(key(R.string.MEDIA_G722), true)
				.putBoolean(key(R.string.prefrence_noise_reduction), true)
				.putString(key(R.string.prefrence_rtpport_range), "20000")
				.putBoolean(key(R.string.prefrence_froward_call), true)
				.putString(key(R.string.prefrence_froward_callto), "set9@localhost").commit();
		PortSipSdk sdk = Host.login("set1").sdk;
		assertEquals(640, sdk.videoWidth);
		assertEquals(480, sdk.videoHeight);
		// copyOf keeps the set's iteration order, so the codec order is asserted too.
		assertEquals(List.of(18, 8, 0, 9), List.copyOf(sdk.audioCodecs));
		assertEquals(1, sdk.ans);
		assertEquals(20000, sdk.audioRtpPortMin);
		assertEquals("set9@localhost", sdk.forwardTarget);
	}

	@Test
	public void portsCodecsResolutionAndForwarding() throws Exception {
		SipEngine engine = startService();
		SipConfigurator config = engine.sipConfig;
		PortSipSdk sdk = engine.sdk;
		config.applySdkSettings();
		// With no range stored, audio starts at 10000 and the other fields derive from that start.
		// Audio max is start + 5000, video min is audio max + 2, and video max is video min +
		// 5000, so 40000 gives 45000, 45002 and 50002 below.
		assertEquals(List.of(10000, 15000, 15002, 20002),
				List.of(sdk.audioRtpPortMin, sdk.audioRtpPortMax, sdk.videoRtpPortMin, sdk.videoRtpPortMax));
		assertEquals(List.of(18, 8, 0), List.copyOf(sdk.audioCodecs));
		assertEquals(List.of(125), List.copyOf(sdk.videoCodecs));
		// These are the defaults when nothing is stored: 352x288 at bitrate 512 and frame rate 10.
		assertEquals(List.of(352, 288, 512, 10), List.of(sdk.videoWidth, sdk.videoHeight, sdk.videoBitrate, sdk.videoFrameRate));
		assertNull(sdk.forwardTarget);

		settings.edit().putBoolean(key(R.string.MEDIA_G729), false).putBoolean(key(R.string.MEDIA_OPUS), true)
				.putBoolean(key(R.string.MEDIA_H264), false).putBoolean(key(R.string.MEDIA_VP8), true)
				.putBoolean(key(R.string.prefrence_cng), true)
				.putString(key(R.string.prefrence_rtpport_range), "30000").commit();
		config.applySdkSettings();
		// Against the defaults, G729 off removed 18 and OPUS on appended 105; H264 off with VP8 on
		// swapped 125 for 120.
		assertEquals(List.of(8, 0, 105), List.copyOf(sdk.audioCodecs));
		assertEquals(List.of(120), List.copyOf(sdk.videoCodecs));
		// comfort noise and noise reduction each follow their own switch
		assertTrue(sdk.cng);
		assertEquals(0, sdk.ans);
		settings.edit().putString(key(R.string.prefrence_rtpport_range), "40000").commit();
		// onSettingChanged takes the resource id of the changed key and reapplies that setting
		// without a full applySdkSettings.
		config.onSettingChanged(R.string.prefrence_rtpport_range);
		assertEquals(List.of(40000, 45000, 45002, 50002),
				List.of(sdk.audioRtpPortMin, sdk.audioRtpPortMax, sdk.videoRtpPortMin, sdk.videoRtpPortMax));

		// Resolution by index, on both paths; an unknown index keeps 352x288.
		int[][] sizes = {{352, 288}, {176, 144}, {352, 288}, {640, 480}, {800, 600}, {1024, 768}, {1280, 720},
				{320, 240}, {352, 288}};
		for (int i = 1; i < sizes.length; i++) {
			settings.edit().putString(key(R.string.prefrence_video_resolution), String.valueOf(i)).commit();
			// Zeroing the size before each path means a pass proves that this path set it, not the
			// call before.
			sdk.setVideoResolution(0, 0);
			config.onSettingChanged(R.string.prefrence_video_resolution);
			assertEquals("index " + i, sizes[i][0] + "x" + sizes[i][1], sdk.videoWidth + "x" + sdk.videoHeight);
			sdk.setVideoResolution(0, 0);
			config.applySdkSettings();
			assertEquals("index " + i, sizes[i][0] + "x" + sizes[i][1], sdk.videoWidth + "x" + sdk.videoHeight);
		}

		// Forwarding on a change: only with the switch on and a well-formed target.
		for (String target : Arrays.asList("set9@localhost", "sip:+set9@host.example:5060", "sips:set9", "set.9_x")) {
			// Accepted targets are user@host, a sip: URI with a plus and a port, a sips: URI
			// without a host, and a bare name with a dot and an underscore.
			assertEquals(target, forwardOnChange(config, sdk, true, target));
		}
		// Rejected targets are an upper-case letter, a port after a plain host, an empty host and
		// the empty string; each target doubles as the failure message.
		for (String target : Arrays.asList("Set9@localhost", "set9@localhost:1", "set9@", "")) {
			assertNull(target, forwardOnChange(config, sdk, true, target));
		}
		// With the switch off, even a valid target leaves forwarding cleared.
		assertNull(forwardOnChange(config, sdk, false, "set9@localhost"));

		// At login the target pattern is checked again: a malformed target turns forwarding off.
		saveAccount(engine, "set2");
		settings.edit().putBoolean(key(R.string.prefrence_froward_call), true)
				.putString(key(R.string.prefrence_froward_callto), "Set9@Host").commit();
		// initialize passes the stored target through unchecked; doRegister then returns 0 and
		// clears it.
		engine.initialize(0, false);
		assertEquals("Set9@Host", sdk.forwardTarget);
		assertEquals(0, engine.accountManager.doRegister(engine.listeners, engine.callController, config));
		assertNull(sdk.forwardTarget);
	}

	@Test
	public void wifiAndMobileGateRegistration() throws Exception {
		SipEngine engine = startService();
		ListenerRegistry registry = engine.listeners;
		SipConfigurator config = engine.sipConfig;
		// The connectivity service comes from the app, but the Wi-Fi service comes from the
		// service context that startService has just set.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		WifiManager wifi = (WifiManager) serviceContext.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		// Fakes an enabled Wi-Fi whose connection has reached supplicant state COMPLETED.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi).setConnectionInfo(info);

		// No network: doRegister neither sets the user nor registers.
		saveAccount(engine, "set3");
		engine.initialize(0, false);
		shadowOf(cm).setActiveNetworkInfo(null);
		// doRegister returns -60025 with no active network. The state stays 0, and sdk.user stays
		// null because setUser was never called.
		assertEquals(-60025L, engine.accountManager.doRegister(registry, engine.callController, config));
		assertEquals(0, engine.accountManager.getState());
		assertNull(engine.sdk.user);

		// Wi-Fi with the Wi-Fi setting (on by default) holds a lock.
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0));
		assertTrue(registry.acquireWifiLockIfNeeded(config));
		assertEquals(1, shadowOf(wifi).getActiveLockCount());
		registry.releaseWifiLock();
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
		settings.edit().putBoolean(key(R.string.prefrence_usewifi), false).commit();
		assertFalse(registry.acquireWifiLockIfNeeded(config));

		// Mobile data (LTE) with the 3G setting, on by default; no Wi-Fi lock.
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, 13));
		// This returns true while the lock count stays 0, so the result means the network is
		// usable, not that a lock was taken.
		assertTrue(registry.acquireWifiLockIfNeeded(config));
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
		registry.releaseWifiLock();
		settings.edit().putBoolean(key(R.string.prefrence_allowcall), false).commit();
		assertFalse(registry.acquireWifiLockIfNeeded(config));
	}

	@Test
	public void lostNetworkGoesOfflineAndReturnRegistersAgain() throws Exception {
		SipEngine engine = Host.login("set4");
		Account account = engine.accountManager.getDefaultAccount();
		account.rememberMe = 1;
		engine.accountManager.saveAccount(account);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// The connectivity broadcast is sent explicitly after the shadow changes. waitFor then
		// allows 5 s for state 0 here, and 10 s for state 1 once mobile returns.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.waitFor(() -> engine.accountManager.getState() == 0, 5000);
		assertEquals("Network unavailable", engine.accountManager.getStatusMessage());

		NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, 13);
		shadowOf(cm).setActiveNetworkInfo(mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.waitFor(() -> engine.accountManager.getState() == 1, 10000);
	}

	/**
	 * Set by startService and null until then; only the Wi-Fi test reads it.
	 */
	private Context serviceContext;

	private SipEngine startService() {
		app.startService(new Intent(app, AppContext.class));
		serviceContext = Host.startService();
		return app.component;
	}

	private static void saveAccount(SipEngine engine, String user) {
		Account account = new Account();
		account.name = user;
		account.password = "pw";
		engine.accountManager.saveAccount(account);
	}

	/**
	 * Forwarding is first set to "before". A null result shows the change cleared it, the target
	 * shows it was set, and a leftover "before" shows nothing ran.
	 */
	private String forwardOnChange(SipConfigurator config, PortSipSdk sdk, boolean on, String target) {
		settings.edit().putBoolean(key(R.string.prefrence_froward_call), on)
				.putString(key(R.string.prefrence_froward_callto), target).commit();
		sdk.enableCallForward(false, "before");
		config.onSettingChanged(R.string.prefrence_froward_callto);
		return sdk.forwardTarget;
	}

	private static NetworkInfo network(int type, int subtype) {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
				NetworkInfo.State.CONNECTED);
	}

	private String key(int id) {
		return app.getString(id);
	}
}
