/*
 * Exercises the login screen, the accounts stored in the users table, the account list, names and
 * About screens. Most tests start AppContext with start() and reach the SipEngine through the
 * application's component field, then type into the username and password fields, tap views and
 * check dialogs, toasts, started activities and the table rows read back by rows(). rows opens its
 * own DatabaseSession on the app's database, so it sees what saveAccount wrote. Refuser is a local
 * UDP endpoint that answers every REGISTER with 403, so a refused login can be tested; tearDown
 * stops the service first, then closes its socket, which ends its thread.
 */
package app.call;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ellazo.PortApplication;
import com.ellazo.ui.PortActivityLogin;
import com.ellazo.ui.PortActivityLogo;
import com.ellazo.ui.PortTabActivity;
import com.portsip.PortSipSdk;
import com.voipmost.kkmeet.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Job 3-5: the login screen against kamailio, the stored accounts, the account list, About and names. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Set only by the refusal test; tearDown checks for null before closing its socket.
	 */
	private Refuser refuser;

	@After
	public void tearDown() {
		Host.stopService();
		if (refuser != null)
			refuser.socket.close();
	}

	@Test
	public void logsInThroughTheScreen() throws Exception {
		// Idling the main looper for three seconds runs the logo screen's delayed work, after
		// which the login screen is expected as the next started activity.
		Robolectric.buildActivity(PortActivityLogo.class).setup();
		Host.startService();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		PortActivityLogin login = Host.next(PortActivityLogin.class);
		AccountManager accounts = engine().accountManager;
		type(login, "login1", "pw");
		tap(login, R.id.login_user_register);
		// A successful login shows a ProgressDialog, reaches state 1, dismisses the dialog,
		// finishes the screen and starts PortTabActivity.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		Host.waitFor(login::isFinishing, 10000);
		assertEquals(1, accounts.getState());
		assertFalse(progress.isShowing());
		assertEquals(PortTabActivity.class.getName(),
				shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(List.of("login1::1:0"), rows());
	}

	@Test
	public void validationAndStoredAccounts() throws Exception {
		AppContext service = start();
		AccountManager accounts = engine().accountManager;
		PortActivityLogin login = Robolectric.buildActivity(PortActivityLogin.class).setup().get();
		AlertDialog last = null;
		// Once with an empty username and once with an empty password; assertNotSame proves the
		// second tap showed a new alert rather than leaving the first one up.
		for (String[] input : new String[][] { { "", "pw" }, { "login2", "" } }) {
			type(login, input[0], input[1]);
			tap(login, R.id.login_user_register);
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertNotSame(last, alert);
			assertTrue(alert.isShowing());
			assertEquals(login.getString(R.string.login_input_tips), shadowOf(alert).getMessage().toString());
			last = alert;
		}
		// A refused input stores nothing and leaves the state at 0.
		assertEquals(List.of(), rows());
		assertTrue(accounts.getAccounts().isEmpty());
		assertEquals(0, accounts.getState());

		// new accounts are inserted and become the one default; the same name and server again is updated
		Account a = account("login2a", "pw", 1, 0);
		// Traced: login2a (remember 1) is stored with its password; login2b (remember 0) is stored
		// without one and becomes the default, so login2a's defaul drops to 0; saving login2a
		// again updates its row in place with "new" and makes it the default again.
		accounts.saveAccount(a);
		accounts.saveAccount(account("login2b", "pw2", 0, 9));
		assertEquals(List.of("login2a:pw:0:0", "login2b::1:9"), rows());
		a.password = "new";
		accounts.saveAccount(a);
		assertEquals(List.of("login2a:new:1:0", "login2b::0:9"), rows());

		// the next start reads them back: passwords only when remembered, unknown transports as 0
		accounts.loadAccounts(service);
		Account def = accounts.getDefaultAccount();
		assertEquals("login2a", def.name);
		assertEquals("new", def.password);
		// The first entry of getAccounts is login2b, not the default; its transport 9 comes back
		// as 0.
		Account b = (Account) accounts.getAccounts().get(0);
		assertEquals("login2b", b.name);
		assertNull(b.password);
		assertEquals(0, b.transport);
		assertEquals(0, b.isDefault);

		// remember-me on the screen saves at once for a filled account
		login = Robolectric.buildActivity(PortActivityLogin.class, fromAccount()).setup().get();
		assertEquals("new", text(login, R.id.login_edit_password));
		tap(login, R.id.login_remember_me);
		assertEquals(List.of("login2a::1:0", "login2b::0:9"), rows());
		tap(login, R.id.login_remember_me);
		assertEquals(List.of("login2a:new:1:0", "login2b::0:9"), rows());
	}

	@Test
	public void rememberedAccountLogsInByItselfAndRefusalShowsTheStatus() throws Exception {
		// The account is pointed at the refuser's loopback address and port, so its REGISTERs
		// reach only the refuser.
		refuser = new Refuser();
		start();
		AccountManager accounts = engine().accountManager;
		Account account = account("login3", "pw", 1, 0);
		account.realm = "127.0.0.1";
		account.port = refuser.socket.getLocalPort();
		accounts.saveAccount(account);

		// "FromAccount": the fields are filled, nothing logs in by itself
		ActivityController<PortActivityLogin> first = Robolectric.buildActivity(PortActivityLogin.class,
				fromAccount()).setup();
		PortActivityLogin login = first.get();
		assertEquals("login3", text(login, R.id.login_edit_username));
		assertTrue(((ToggleButton) login.findViewById(R.id.login_remember_me)).isChecked());
		assertNull(ShadowDialog.getLatestDialog());
		// No dialog and no REGISTER prove the FromAccount screen did not log in by itself.
		assertEquals(0, refuser.registers.get());

		// log on, Login: the server refuses, state 0 and its text as a toast
		tap(login, R.id.login_enable_log);
		assertTrue(((ToggleButton) login.findViewById(R.id.login_enable_log_toggle)).isChecked());
		tap(login, R.id.login_user_register);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Waits up to 10 seconds for a toast reading Forbidden, the reason phrase of the refuser's
		// 403.
		Host.waitFor(() -> "Forbidden".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(0, accounts.getState());
		assertFalse(progress.isShowing());
		assertFalse(login.isFinishing());
		assertTrue(engine().sdk.enableLog);
		// The first screen is destroyed before a second login screen is built.
		first.pause().stop().destroy();

		// without "FromAccount" the remembered account logs in by itself
		refuser.registers.set(0);
		// The toast count is noted so the wait below needs a toast newer than the Forbidden
		// already shown.
		int toasts = ShadowToast.shownToastCount();
		Robolectric.buildActivity(PortActivityLogin.class).setup();
		assertNotSame(progress, ShadowDialog.getLatestDialog());
		Host.waitFor(() -> ShadowToast.shownToastCount() > toasts, 10000);
		assertTrue(refuser.registers.get() > 0);
		assertEquals(0, accounts.getState());
	}

	@Test
	public void accountPickAndAbout() throws Exception {
		start();
		AccountManager accounts = engine().accountManager;
		// login4b is saved last, so it is the default and fills the screen at first.
		accounts.saveAccount(account("login4a", "pa", 1, 0));
		accounts.saveAccount(account("login4b", "pb", 0, 0));
		PortActivityLogin login = Robolectric.buildActivity(PortActivityLogin.class).setup().get();
		assertEquals("login4b", text(login, R.id.login_edit_username));

		// picking an account makes it the only default and fills the login fields; picking it again keeps it
		for (int i = 0; i < 2; i++) {
			tap(login, R.id.login_show_accounts);
			Intent request = shadowOf(Host.app()).getNextStartedActivity();
			// The list is built from the intent the login screen started; its content view's first
			// child is the ListView, whose row 1 shows login4a.
			AccountListActivity list = Robolectric.buildActivity(AccountListActivity.class, request).setup().get();
			ListView view = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals("login4a@localhost", view.getAdapter().getItem(1));
			view.performItemClick(null, 1, 1);
			assertTrue(list.isFinishing());
			// Robolectric does not pass results between separately built activities, so the list's
			// result code and intent are handed to the login screen by hand.
			shadowOf(login).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
			assertEquals("login4a", text(login, R.id.login_edit_username));
			assertEquals("pa", text(login, R.id.login_edit_password));
			// Picking login4a again leaves the rows unchanged; login4b keeps no password since it
			// was saved without remember-me.
			assertEquals(List.of("login4a:pa:1:0", "login4b::0:0"), rows());
		}

		// advanced options show the name and version; About shows them too
		String version = login.getString(R.string.app_name) + " 1.0";
		tap(login, R.id.login_show_advance_setting);
		assertEquals(View.VISIBLE, login.findViewById(R.id.advance_settings).getVisibility());
		assertEquals(version, text(login, R.id.about_summary));
		tap(login, R.id.login_show_advance_setting);
		assertEquals(View.GONE, login.findViewById(R.id.advance_settings).getVisibility());
		tap(login, R.id.login_show_about);
		assertEquals(version, text(Host.next(AboutActivity.class), R.id.tx_version));

		// back with no dialog stops the service and closes
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing());
		assertEquals(AppContext.class.getName(),
				shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void namesFromTheLoginScreenAreStoredAndRegistered() throws Exception {
		start();
		// Saved without remember-me, so the typed password is what the screen uses.
		engine().accountManager.saveAccount(account("login5", "pw", 0, 0));
		PortActivityLogin login = Robolectric.buildActivity(PortActivityLogin.class).setup().get();
		type(login, "login5", "pw");
		tap(login, R.id.login_show_advance_setting);
		tap(login, R.id.login_names);
		Intent request = shadowOf(Host.app()).getNextStartedActivity();
		// Android hands the screen a parcelled copy of the account, not the login's own object
		Parcel parcel = Parcel.obtain();
		request.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent delivered = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// The names screen works on the parcelled copy, so its edits reach the login screen only
		// through the result handed over below.
		NameSettingsActivity names = Robolectric.buildActivity(NameSettingsActivity.class, delivered).setup().get();
		((EditText) names.findViewById(R.id.names_edit_dispalyname)).setText("Login Five");
		((EditText) names.findViewById(R.id.names_edit_authorizationname)).setText("auth5");
		((EditText) names.findViewById(R.id.names_edit_domain)).setText("example.org");
		// A full back press, down then up, finishes the names screen with its result.
		names.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		names.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(names.isFinishing());
		shadowOf(login).receiveResult(request, shadowOf(names).getResultCode(), shadowOf(names).getResultIntent());
		assertEquals("login5", text(login, R.id.login_edit_username));

		tap(login, R.id.login_user_register);
		Host.waitFor(login::isFinishing, 10000);
		// The names screen's values are stored with the account, but the sdk registers with
		// userDomain "localhost", the realm, not the typed "example.org".
		assertEquals(List.of("login5:Login Five:auth5:example.org:localhost"),
				rows("name, disname, author, domain, realm"));
		PortSipSdk sdk = engine().sdk;
		assertEquals("Login Five auth5 localhost", sdk.displayName + " " + sdk.authName + " " + sdk.userDomain);
	}

	private static AppContext start() {
		// startService is recorded by the app before Host.startService returns the AppContext
		// instance the tests use.
		Host.app().startService(new Intent(Host.app(), AppContext.class));
		return Host.startService();
	}

	private static SipEngine engine() {
		return ((PortApplication) Host.app()).component;
	}

	private static Intent fromAccount() {
		return new Intent(Host.app(), PortActivityLogin.class).putExtra("FromAccount", true);
	}

	/**
	 * Builds an unsaved Account with only these four fields set; realm and port are left as they
	 * are unless a test sets them.
	 */
	private static Account account(String name, String password, int rememberMe, int transport) {
		Account a = new Account();
		a.name = name;
		a.password = password;
		a.rememberMe = rememberMe;
		a.transport = transport;
		return a;
	}

	private static void type(Activity activity, String user, String password) {
		((EditText) activity.findViewById(R.id.login_edit_username)).setText(user);
		((EditText) activity.findViewById(R.id.login_edit_password)).setText(password);
	}

	private static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The users table as "name:pwd:defaul:transport", oldest first. */
	private static List<String> rows() {
		return rows("name, pwd, defaul, transport");
	}

	/** The given columns of the users table, joined by ":", oldest first. */
	private static List<String> rows(String columns) {
		// The database and its helper are closed after each read, so every call opens the table
		// afresh.
		DatabaseSession db = new DatabaseSession();
		db.open(Host.app());
		List<String> rows = new ArrayList<>();
		// The column list is pasted into the SQL text as given.
		try (Cursor c = db.database.rawQuery("select " + columns + " from users order by id", null)) {
			while (c.moveToNext()) {
				List<String> row = new ArrayList<>();
				for (int i = 0; i < c.getColumnCount(); i++)
					row.add(c.getString(i));
				// A NULL column would join as the text "null", so the expected "login1::1:0" means
				// an empty stored password.
				rows.add(String.join(":", row));
			}
		}
		db.database.close();
		db.helper.close();
		return rows;
	}

	/** A SIP server that refuses every REGISTER with 403 Forbidden and counts them. */
	private static final class Refuser extends Thread {
		/**
		 * Bound to a free loopback port chosen by the system, read back with getLocalPort.
		 */
		final DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		final AtomicInteger registers = new AtomicInteger();

		Refuser() throws IOException {
			// Daemon so a test run can end while the thread still blocks in receive; started here
			// so it listens before any test uses the port.
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			// 65535 bytes holds any UDP datagram.
			byte[] buffer = new byte[65535];
			// Closing the socket in tearDown makes receive throw, which ends the loop through the
			// catch below.
			try {
				while (true) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					String request = new String(packet.getData(), 0, packet.getLength(), UTF_8);
					// Only REGISTER requests are counted and answered; anything else is dropped.
					if (!request.startsWith("REGISTER"))
						continue;
					registers.incrementAndGet();
					StringBuilder response = new StringBuilder("SIP/2.0 403 Forbidden\r\n");
					// Via, From, To, Call-ID and CSeq are copied from the request,
					// case-insensitively, so the client can match the 403 to its REGISTER;
					// Content-Length 0 and a blank line end the headers.
					for (String line : request.split("\r\n"))
						if (line.matches("(?i)(via|from|to|call-id|cseq):.*"))
							response.append(line).append("\r\n");
					byte[] out = response.append("Content-Length: 0\r\n\r\n").toString().getBytes(UTF_8);
					// The reply goes back to the address the request came from.
					socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
				}
			} catch (IOException closed) {
				// the test is over
			}
		}
	}
}
