package app.call;

/**
 * Kind of history entry by mode - 1 (see CallHistoryProvider.load): 0 skip, 1 SMS, 2 IM,
 * 3 and 4 video call, 5 audio call.
 */
final class HistoryDao$1
{
	static final int[] mediaTypeMap = {0, 5, 3, 4, 1, 2, 0};
}
