package app.call;

/**
 * Base of the engine's services; start and stop succeed unless a service overrides them.
 */
public abstract class BaseService
{
	public boolean start(AppContext context)
	{
		return true;
	}

	public boolean stop()
	{
		return true;
	}
}
