package app.call;

import android.os.Build;

/**
 * Version-dependent flag masking helper.
 */
public final class MotionEventCompat {
	/**
	 * Interface for the full API.
	 */
	interface MotionFlagsImpl {
		public int maskFlags(int flags, int mask);
	}

	/**
	 * Implementation for devices below API 17.
	 */
	static class BaseMotionFlagsImpl implements MotionFlagsImpl {
		@Override
		public int maskFlags(int flags, int mask) {
			// Clears bit 0x00800000; the mask is not used
			return flags & ~0x00800000;
		}
	}

	/**
	 * Interface implementation for devices with at least v17 APIs.
	 */
	static class Api17MotionFlagsImpl implements MotionFlagsImpl {
		@Override
		public int maskFlags(int flags, int mask) {
			return MotionFlagsHelper.maskFlags(flags, mask);
		}
	}

	/**
	 * Select the correct implementation to use for the current platform.
	 */
	static MotionFlagsImpl impl;

	static {
		// Chosen once at class load; API 17 and above delegate to the helper.
		final int version = Build.VERSION.SDK_INT;
		if (version >= 17) {
			impl = new Api17MotionFlagsImpl();
		} else {
			impl = new BaseMotionFlagsImpl();
		}
	}

	/**
	 * Delegates to the implementation selected for the current platform.
	 */
	public static int maskFlags(int flags, int mask){
		return impl.maskFlags(flags, mask);
	}
}
