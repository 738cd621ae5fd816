package app.call;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * An observable list. The one backing list, items, is never replaced. Mutations lock this object. When built with observeItems, it
 * observes its Observable elements and forwards their changes as active CallEvents.
 */
public class AccountList<T> extends Observable implements Observer
{
	/**
	 * Observer payload: isActive true for a forwarded element change, false for a change of the
	 * list itself.
	 */
	public static class CallEvent
	{
		public Object call;
		public boolean isActive;

		public CallEvent(Object call, boolean isActive)
		{
			this.call = call;
			this.isActive = isActive;
		}
	}

	public final ArrayList<T> items = new ArrayList<T>();

	private final boolean observeItems;

	public AccountList(boolean observeItems)
	{
		this.observeItems = observeItems;
	}

	private void watch(Object item, boolean on)
	{
		if (observeItems && item instanceof Observable)
		{
			if (on)
				((Observable) item).addObserver(this);
			else
				((Observable) item).deleteObserver(this);
		}
	}

	public void add(T item)
	{
		synchronized (this)
		{
			items.add(item);
			watch(item, true);
			setChanged();
		}
		notifyObservers(new CallEvent(item, false));
	}

	public void add(int index, T item)
	{
		synchronized (this)
		{
			items.add(index, item);
			watch(item, true);
			setChanged();
		}
		notifyObservers(new CallEvent(item, false));
	}

	public void remove(Object item)
	{
		synchronized (this)
		{
			items.remove(item);
			watch(item, false);
			setChanged();
		}
		notifyObservers(new CallEvent(item, false));
	}

	/**
	 * Replaces the contents in place (the list may be empty) and notifies once.
	 */
	public void setAll(List<? extends T> newItems)
	{
		synchronized (this)
		{
			for (T item : items)
				watch(item, false);
			items.clear();
			items.addAll(newItems);
			for (T item : items)
				watch(item, true);
			setChanged();
		}
		notifyObservers(new CallEvent(null, false));
	}

	/**
	 * Removes the given elements (their rows are already deleted) and notifies once.
	 */
	public void removeAll(List<? extends T> removed)
	{
		synchronized (this)
		{
			items.removeAll(removed);
			for (T item : removed)
				watch(item, false);
			setChanged();
		}
		notifyObservers(new CallEvent(null, false));
	}

	/**
	 * Marks the list changed without notifying; the caller calls notifyObservers().
	 */
	public synchronized void clear()
	{
		for (T item : items)
			watch(item, false);
		items.clear();
		setChanged();
	}

	/**
	 * Marks the list changed without notifying; the caller calls notifyObservers().
	 */
	public synchronized void addAll(Collection<? extends T> newItems)
	{
		items.addAll(newItems);
		for (T item : newItems)
			watch(item, true);
		setChanged();
	}

	/**
	 * New list of the elements that match.
	 */
	@SuppressWarnings("rawtypes")
	public synchronized ArrayList filter(Filter filter)
	{
		return ListMerger.filter(items, filter);
	}

	/**
	 * Forwards an element change; update(null, null) forces a refresh of the observers.
	 */
	@Override
	public void update(Observable o, Object arg)
	{
		setChanged();
		notifyObservers(o == null ? null : new CallEvent(o, true));
	}
}
