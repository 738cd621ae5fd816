package app.call;

/**
 * Thrown when a call would exceed the number of calls allowed at once.
 */
public class CallLimitException extends Exception
{
	public CallLimitException()
	{
	}
}
