package app.call;

/**
 * Told when the contacts have been (re)loaded.
 */
public interface DataLoadListener<T>
{
	void onDataLoaded();
}
