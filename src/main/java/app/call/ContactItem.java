package app.call;

/**
 * One number or SIP address of a contact, with its type label.
 */
public class ContactItem
{
	/**
	 * Ordinals are stored in favorites.PhoneType, so this order is fixed: add new labels at the
	 * end only.
	 */
	public enum Label
	{
		CUSTOM, HOME, MOBILE, WORK, FAX_WORK, FAX_HOME, PAGER, OTHER, CALLBACK, CAR, ISDN, MAIN,
		OTHER_FAX, RADIO, TELEX, TTY_TDD, WORK_MOBILE, WORK_PAGER, ASSISTANT, MMS,
		SIP_HOME, SIP_OTHER, SIP_CUSTOM, NEW_ITEM;

		/** Readable name shown as the row title, e.g. "Fax home". */
		@Override
		public String toString()
		{
			return name().charAt(0) + name().substring(1).toLowerCase().replace('_', ' ');
		}
	}

	public final Label label;
	public final String value;
	/** Description of the type, e.g. the custom label. */
	public final String detail;

	public ContactItem(Label label, String value, String detail)
	{
		this.label = label;
		this.value = value;
		this.detail = detail;
	}
}
