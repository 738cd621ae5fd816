package app.call;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellazo.PortApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Plays Android's part in tests: starts the service and the screens the app asks for. */
final class Host {
	private Host() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ServiceController<AppContext> service;

	/** Creates and starts the service the app last asked for, as Android would. */
	static AppContext startService() {
		Intent intent = shadowOf(app()).getNextStartedService();
		service = Robolectric.buildService(AppContext.class, intent).create().startCommand(0, 1);
		return service.get();
	}

	/** Starts the service and logs the user in at the SIP server, as the login screen does. */
	static SipEngine login(String user) throws InterruptedException {
		app().startService(new Intent(app(), AppContext.class));
		startService();
		SipEngine engine = ((PortApplication) app()).component;
		Account account = new Account();
		account.name = user;
		account.password = "pw";
		engine.accountManager.saveAccount(account);
		engine.initialize(0, false);
		engine.accountManager.register(engine.listeners, engine.callController, engine.sipConfig);
		waitFor(() -> engine.accountManager.getState() == 1, 10000);
		return engine;
	}

	/** Stops the service as Android would; it unregisters and closes the SDK. */
	static void stopService() {
		if (service != null) {
			service.destroy();
			service = null;
		}
	}

	/** Opens the screen the app last asked for; it must be of the given class. */
	static <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper until the condition holds; SIP events arrive on other threads. */
	static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Saves the screen as a PNG under target/screens and returns the texts it shows. */
	static String screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		return texts.toString();
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append('[').append(((TextView) view).getText()).append("] ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
