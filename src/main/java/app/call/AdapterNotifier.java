package app.call;

// helpers
final class AdapterNotifier implements Runnable
{
	// fields
	private EntryAdapter adapter;
	
	// constructor
	AdapterNotifier(EntryAdapter adapter)
	{
		this.adapter = adapter;
	}
	
	// overrides
	@Override
	public final void run()
	{
		// Wrapping the refresh in a Runnable lets it be queued for later execution.
		this.adapter.notifyDataSetChanged();
	}
}
