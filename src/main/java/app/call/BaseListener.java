package app.call;

/**
 * Lifecycle of a listener service.
 */
public interface BaseListener
{
	boolean start(AppContext context);

	boolean stop();

	default boolean accepts(AppContext context)
	{
		return true;
	}

	default boolean isEnabled()
	{
		return true;
	}
}
