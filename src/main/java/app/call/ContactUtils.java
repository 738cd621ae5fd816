package app.call;

/**
 * Static helpers of ContactsManager's filters under the names the dial pad uses.
 */
public final class ContactUtils
{
	public static final class ContactFilter
	{
		public static String resolveDisplayName(String uri, ContactsManager contacts)
		{
			return ContactsManager.ContactFilter.resolveDisplayName(uri, contacts);
		}
	}

	public static final class IdFilter
	{
		public static int parseIntOrDefault(String input, int def)
		{
			return ContactsManager.IdFilter.parseIntOrDefault(input, def);
		}
	}
}
