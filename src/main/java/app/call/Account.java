package app.call;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A SIP account as stored in the users table. Flags are ints 0/1 like their columns.
 */
public class Account implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int id;
	public String name;
	public String password;
	public String displayName;
	public String author;
	public String domain;
	public String realm;
	/** Index into R.array.transports_type (0..2). */
	public int transport;
	public int port;
	public int rememberMe;
	public int isDefault;
	public int enableStun;
	public String stunServer;
	public int stunPort;
	public int enableLog;

	/**
	 * Field-for-field copy, id included.
	 */
	public Account copy()
	{
		Account a = new Account();
		a.update(this);
		return a;
	}

	/**
	 * Copies every field of src into this account.
	 */
	public void update(Account src)
	{
		id = src.id;
		name = src.name;
		password = src.password;
		displayName = src.displayName;
		author = src.author;
		domain = src.domain;
		realm = src.realm;
		transport = src.transport;
		port = src.port;
		rememberMe = src.rememberMe;
		isDefault = src.isDefault;
		enableStun = src.enableStun;
		stunServer = src.stunServer;
		stunPort = src.stunPort;
		enableLog = src.enableLog;
	}

	/**
	 * True when name and password are filled; server and port come from the settings when the
	 * account is saved.
	 */
	public boolean isValid()
	{
		return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(password);
	}

	/**
	 * Matches the same account: equal name and realm.
	 */
	public static class AccountMatcher implements Filter
	{
		private final Account account;

		public AccountMatcher(Account account)
		{
			this.account = account;
		}

		@Override
		public boolean matches(Object o)
		{
			Account a = (Account) o;
			return a != null && ObjectUtils.equal(a.name, account.name) && ObjectUtils.equal(a.realm, account.realm);
		}
	}

	/**
	 * Matches the default account (isDefault > 0).
	 */
	public static class AnyAccountMatcher implements Filter
	{
		@Override
		public boolean matches(Object o)
		{
			return o != null && ((Account) o).isDefault > 0;
		}
	}

	public static class AccountIdMatcher implements Filter
	{
		private final int id;

		public AccountIdMatcher(int id)
		{
			this.id = id;
		}

		@Override
		public boolean matches(Object o)
		{
			return o != null && ((Account) o).id == id;
		}
	}
}
