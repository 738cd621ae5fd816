package app.call;

import android.os.Build;
import android.view.ViewConfiguration;

/**
 * Helper for accessing ViewConfiguration features in a backwards compatible fashion.
 */
public final class ViewConfigCompat {
	/**
	 * Interface for the full API.
	 */
	interface ViewConfigImpl {
		public int getTouchSlop(ViewConfiguration config);
		public boolean hasPermanentMenuKey(ViewConfiguration config);
	}

	/**
	 * Implementation for devices below API 8.
	 */
	static class BaseViewConfigImpl implements ViewConfigImpl {
		@Override
		public int getTouchSlop(ViewConfiguration config) {
			// The scaled touch slop is used below API 8.
			return config.getScaledTouchSlop();
		}

		@Override
		public boolean hasPermanentMenuKey(ViewConfiguration config) {
			// Below API 11 a permanent menu key is always assumed.
			return true;
		}
	}

	/**
	 * Interface implementation for devices with at least v8 APIs.
	 */
	static class FroyoViewConfigImpl extends BaseViewConfigImpl {
		public FroyoViewConfigImpl() {
		}

		@Override
		public int getTouchSlop(ViewConfiguration config) {
			return ViewConfigFroyoHelper.getTouchSlop(config);
		}
	}

	/**
	 * Interface implementation for devices with at least v11 APIs.
	 */
	static class HoneycombViewConfigImpl extends FroyoViewConfigImpl {
		public HoneycombViewConfigImpl() {
		}

		@Override
		public boolean hasPermanentMenuKey(ViewConfiguration config) {
			// API 11 to 13 always report no permanent menu key.
			return false;
		}
	}

	/**
	 * Interface implementation for devices with at least v14 APIs.
	 */
	static class IcsViewConfigImpl extends HoneycombViewConfigImpl {
		public IcsViewConfigImpl() {
		}

		@Override
		public boolean hasPermanentMenuKey(ViewConfiguration config) {
			// From API 14 the device configuration is asked.
			return ViewConfigIcsHelper.hasPermanentMenuKey(config);
		}
	}

	/**
	 * Select the correct implementation to use for the current platform.
	 */
	static ViewConfigImpl impl;

	static {
		// The implementation is chosen once, when the class is first loaded, and is not changed
		// afterwards.
		final int version = Build.VERSION.SDK_INT;
		if (version >= 14) {
			impl = new IcsViewConfigImpl();
		} else if (version >= 11) {
			impl = new HoneycombViewConfigImpl();
		} else if (version >= 8) {
			impl = new FroyoViewConfigImpl();
		} else {
			impl = new BaseViewConfigImpl();
		}
	}

	/**
	 * The maximum distance a touch can wander before we think
	 * the user is scrolling in pixels
	 */
	public static int getTouchSlop(ViewConfiguration config) {
		// Result is in pixels.
		return impl.getTouchSlop(config);
	}

	/**
	 * Whether a permanent menu key is present
	 * @param config This view's configuration
	 * @return true if a permanent menu key is present, false otherwise
	 */
	public static boolean hasPermanentMenuKey(ViewConfiguration config) {
		return impl.hasPermanentMenuKey(config);
	}
}
