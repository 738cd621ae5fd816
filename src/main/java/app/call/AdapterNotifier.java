/*
 * Runnable that, when run, makes the held adapter notify its observers that its data changed.
 */
package app.call;

import android.widget.BaseAdapter;

// helpers
final class AdapterNotifier implements Runnable
{
	// fields
	private BaseAdapter adapter;
	
	// constructor
	AdapterNotifier(BaseAdapter adapter)
	{
		this.adapter = adapter;
	}
	
	// overrides
	@Override
	public final void run()
	{
		this.adapter.notifyDataSetChanged();
	}
}
