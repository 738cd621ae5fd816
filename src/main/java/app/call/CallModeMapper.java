package app.call;

/**
 * Media mode by ordinal: the mode is ordinal + 1 (see CallEntry).
 */
public final class CallModeMapper
{
	private static final int[] MODES = {1, 2, 3, 4, 5, 6, 7};

	public static int map(int ordinal)
	{
		return MODES[ordinal];
	}
}
