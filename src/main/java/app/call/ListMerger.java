package app.call;

import java.util.ArrayList;
import java.util.List;

/**
 * List search helpers. A null list gives null or an empty list.
 */
public class ListMerger
{
	/**
	 * First element that matches, or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T findFirst(List<?> list, Filter filter)
	{
		if (list == null)
			return null;
		for (Object o : list)
		{
			if (filter.matches(o))
				return (T) o;
		}
		return null;
	}

	/**
	 * New list of the elements that match.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static <T> ArrayList<T> filter(List<?> list, ItemFilter<?> filter)
	{
		ArrayList<T> result = new ArrayList<T>();
		if (list == null)
			return result;
		for (Object o : list)
		{
			if (((ItemFilter) filter).matches(o))
				result.add((T) o);
		}
		return result;
	}
}
