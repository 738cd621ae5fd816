/*
 * Splits call history into received entries (Incoming or Missed) and dialed entries (Outgoing or
 * Failed), both limited to media modes 2 through 4.
 */
package app.call;

/**
 * History filters for calls (modes 2, 3 and 4); messages never match.
 */
public final class CallFilters
{
	static boolean isCall(CallEntry e)
	{
		return e != null && e.mediaType >= 2 && e.mediaType <= 4;
	}

	public static class ReceivedFilter implements Filter
	{
		@Override
		public boolean matches(Object o)
		{
			// A non-CallEntry element throws ClassCastException here, while a null passes the cast
			// and is then rejected by isCall.
			CallEntry e = (CallEntry) o;
			return isCall(e) && (e.state == CallEntry.CallState.Incoming || e.state == CallEntry.CallState.Missed);
		}
	}

	public static class DialedFilter implements Filter
	{
		@Override
		public boolean matches(Object o)
		{
			CallEntry e = (CallEntry) o;
			return isCall(e) && (e.state == CallEntry.CallState.Outgoing || e.state == CallEntry.CallState.Failed);
		}
	}
}
