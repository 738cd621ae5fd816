package app.call;

/**
 * Holds the loaded account list.
 */
public class AccountSession
{
	public final AccountList<Account> accountList = new AccountList<Account>(true);
}
