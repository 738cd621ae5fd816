package app.call;

/**
 * A favorite number: one row of the favorites table.
 */
public class ContactRecord
{
	public int id;
	public String displayName;
	public String phoneNum;
	public String typeDescription;
	/** The ordinal of the number's ContactItem.Label. */
	public int phoneType;

	public ContactRecord(int id, String displayName)
	{
		this.id = id;
		this.displayName = displayName;
	}
}
