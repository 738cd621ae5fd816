package app.call;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.portsip.PortSipSdk;
import com.voipmost.kkmeet.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.regex.Pattern;

/**
 *      Implementation of AccountService.
 */
public final class AccountManager extends Observable implements AccountService
{
	private PortSipSdk sipSdk;
	
	/**
	 *      Holds the loaded account list.
	 */
	private AccountSession accountStore;
	
	private UserDao userDao;
	
	/**
	 *      Gives saveAccount the default SIP server and port.
	 */
	private AppContext context;
	
	private boolean active = true;
	/**
	 *      Indicate whether SIP phone is registered to SIP server.
	 */
	private boolean registered = false;	
	
	/**
	 *      Registration state: 0 offline, 1 registered, 2 registering.
	 */
	private int state;
	
	/**
	 *      Registration state description.
	 */
	private String statusMessage;
	
	public AccountManager(PortSipSdk sipSdk){
		this.sipSdk = sipSdk;
	}
	
	@Override
	public final boolean loadAccounts(AppContext appContext) {
		// Each call replaces the account store and the database helper, so earlier lists and
		// helpers are dropped.
		context=appContext;
		accountStore=new AccountSession();
		userDao=new UserDao(appContext);
		ArrayList list = new ArrayList<>();
		// This first session only checks whether the table exists and is closed before the table
		// is read or created.
		DatabaseSession check = new DatabaseSession();
		check.open(userDao.context);
		boolean exists = check.tableExists("users");
		check.database.close();
		check.helper.close();
		if (exists)
		{
			DatabaseSession db = new DatabaseSession();
			db.open(userDao.context);
			String[] columns = {"id", "name", "pwd", "realm", "transport", "port", "disname", "author", "domain",
					"enablestun", "stunserver", "stunport", "rememberme", "defaul"};
			// Rows come newest first ("id desc"), so index 0 is the most recently inserted
			// account; saveAccount keeps this order by adding at the front.
			Cursor cursor = db.database.query("users", columns, null, null, null, null, "id desc");
			while (cursor.moveToNext())
			{
				Account a = new Account();
				a.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				a.author = cursor.getString(cursor.getColumnIndexOrThrow("author"));
				a.displayName = cursor.getString(cursor.getColumnIndexOrThrow("disname"));
				a.domain = cursor.getString(cursor.getColumnIndexOrThrow("domain"));
				a.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
				// The password is only read when rememberme is exactly 1; otherwise it stays
				// whatever a new Account holds.
				if (cursor.getInt(cursor.getColumnIndexOrThrow("rememberme")) == 1) {
					a.rememberMe = 1;
					a.password = cursor.getString(cursor.getColumnIndexOrThrow("pwd"));
				} else {
					a.rememberMe = 0;
				}
				// Only transports 0, 1 and 2 are kept.
				int transport = cursor.getInt(cursor.getColumnIndexOrThrow("transport"));
				switch (transport) {
					case 0:
					case 1:
					case 2:
						break;
					default:
						// Unknown transport values fall back to 0
						transport = 0;
						break;
				}
				a.transport = transport;
				a.port = cursor.getInt(cursor.getColumnIndexOrThrow("port"));
				a.realm = cursor.getString(cursor.getColumnIndexOrThrow("realm"));
				// Any positive stored value counts as default, so both 1 and a stored boolean true
				// become 1.
				short defaultFlag = cursor.getShort(cursor.getColumnIndexOrThrow("defaul"));
				a.isDefault = defaultFlag > 0 ? 1 : 0;
				// Only an exact 1 enables STUN; any other stored value reads as 0.
				a.enableStun = cursor.getInt(cursor.getColumnIndexOrThrow("enablestun")) == 1 ? 1 : 0;
				a.stunPort = cursor.getInt(cursor.getColumnIndexOrThrow("stunport"));
				a.stunServer = cursor.getString(cursor.getColumnIndexOrThrow("stunserver"));
				list.add(a);
			}
			cursor.close();
			db.database.close();
			db.helper.close();
			// A single stored account is always the default one
			if (list.size() == 1) {
				((Account) list.get(0)).isDefault = 1;
			}
		}
		else
		{
			// With no users table, the table is dropped and rebuilt empty, and an empty list is
			// stored below.
			DatabaseSession db = new DatabaseSession();
			db.open(userDao.context);
			db.database.execSQL("drop table if exists users");
			// pwd is NOT NULL, which is why saveAccount writes an empty string when the password
			// is not remembered.
			db.database.execSQL("CREATE TABLE users (id integer primary key autoincrement NOT NULL, name text NOT NULL, pwd text NOT NULL,realm text NOT NULL,transport integer,port integer NOT NULL,disname text NOT NULL,author text,domain text,defaul integer,enablestun integer,stunserver text,stunport integer,rememberme integer)");
			db.database.close();
			db.helper.close();
		}
		// The list is set even when it is empty.
		accountStore.accountList.setAll(list);
		return true;
	}
	
	 /**
     *      Always returns <code>false</code>.
     */
    @Override
    public final boolean isBusy()
    {
    	return false;
    }
    
    /**
     *      Check whether SIP phone has registered to SIP server.
     * 
     * @return  <code>true</code>       if SIP phone has registered to SIP server.
     *                  <code>false</code>      if SIP phone has not registered to SIP server.
     */
    @Override
    public final boolean isRegistered()
    {
        return registered;
    }
    
    /**
     *      Save account to database and make it the default account.
     * 
     * @param account       Account to be saved.
     */
    @Override
    public final void saveAccount(Account account)
    {
        // The login screen fills only name and password: an empty server or port comes from the
        // settings, and disname is NOT NULL.
        if (TextUtils.isEmpty(account.realm))
            account.realm = context.getString(R.string.default_sip_server);
        if (TextUtils.isEmpty(account.domain))
            account.domain = context.getString(R.string.default_sip_server);
        if (account.port <= 0)
            account.port = context.getResources().getInteger(R.integer.default_sip_port);
        if (account.displayName == null)
            account.displayName = "";
    	final AccountList al = accountStore.accountList;
        // An account that matches one already in the list is updated in place rather than inserted
        // again.
        List list = ListMerger.filter(al.items, new Account.AccountMatcher(account));
        if (list.size() == 0)
        {
            // A copy is stored, so later changes to the caller's object do not reach the list.
            Account a = account.copy();
            AccountList l = null;
            
            if (accountStore != null)
            {
                l = accountStore.accountList;
            }
            
            a.isDefault = 1;
            
            // The previous default is looked up before the new account is put at the front, so
            // this search cannot return the new account.
            Account def = ListMerger.findFirst(l != null ? l.items : null,
                new Account.AnyAccountMatcher());
            
            if (def != null)
            {
                def = def.copy();
            }
            // Index 0 matches the newest-first order used by loadAccounts.
            al.add(0, a);
            int remember=(a.rememberMe == 1 ? 1 : 0);
            DatabaseSession db = new DatabaseSession();
			db.open(userDao.context);
			
			ContentValues newValues = new ContentValues();
			newValues.put("name", a.name);
			newValues.put("rememberme", remember ==1 ? 1 : 0);
			if (remember ==1) {
				// pwd is NOT NULL: a missing password is stored empty.
				newValues.put("pwd", a.password == null ? "" : a.password);
			} else {
				newValues.put("pwd", "");
			}
			newValues.put("enablestun", a.enableStun == 1 ? 1 : 0);
			newValues.put("stunserver", a.stunServer);
			newValues.put("stunport", a.stunPort);
			newValues.put("disname", a.displayName);
			newValues.put("domain", a.domain);
			newValues.put("author", a.author);
			newValues.put("transport", a.transport);
			newValues.put("port", a.port);
			newValues.put("realm", a.realm);
			// The boolean is stored as 1 or 0, which loadAccounts reads back with "> 0".
			newValues.put("defaul", a.isDefault > 0 ? true : false);
			// insert returns -1 on failure, so the account id would then be -1.
			long keyid=db.database.insert("users", null, newValues);
			db.database.close();
			db.helper.close();
			a.id = (int) keyid;
            // The old default is cleared only after the new row exists; updateAccountRecord finds
            // it by id and also rewrites its row.
            if (def != null)
            {
                def.isDefault = 0;
                updateAccountRecord(def);
            }
        } else {
            Account a = (Account) list.get(0);
            // The old default is cleared before the caller's account is marked default, so if both
            // are the same record it ends up as default.
            Account def = getDefaultAccount();
            if (def != null)
            {
                def.isDefault = 0;
                updateAccountRecord(def);
            }
            // The caller's account takes the stored id so that updateAccountRecord replaces the
            // existing record.
            account.id = a.id;
            account.isDefault = 1;
            updateAccountRecord(account);
        }
    }
    
    /**
     *      Replace old account record with specified account.
     * 
     * @param account       The valid account.
     */
    private void updateAccountRecord(Account account)
    {
        AccountList al = null;

        if (accountStore != null)
        {
            al = accountStore.accountList;
        }
        
        Account a = ListMerger.findFirst(al != null ? al.items : null,
            new Account.AccountIdMatcher(account.id));
        
        if (a != null)
        {
            a.update(account);
            userDao.updateUser(account);
        }
    }
    
    /**
     *      Get default account on the account list.
     * 
     * @return  The default account or null if can not find one on the list.
     */
    @Override
    public final Account getDefaultAccount()
    {
        AccountList al = null;

        if (accountStore != null)
        {
            al = accountStore.accountList;
        }
        
        Account a = ListMerger.findFirst(al != null ? al.items : null,
            new Account.AnyAccountMatcher());
        
        // A copy is returned, so changing it does not touch the list until it is passed to
        // updateAccountRecord.
        if (a != null)
            return a.copy();
        else
            return a;
    }
    
    /**
     *      Set a specified account as default account on the list.
     * 
     * @param account   Default account to be set.
     * 
     * @return  <code>true</code>   if success.
     *              <code>false</code>  if fail.
     */
    @Override
    public final boolean setDefaultAccount(Account account)
    {
        if (account == null)
            return false;
        
        AccountList al = null;

        if (accountStore != null)
        {
            al = accountStore.accountList;
        }
        
        // The current default is looked up before the new one is flagged.
        Account f = ListMerger.findFirst(al != null ? al.items : null,
            new Account.AnyAccountMatcher());
        
        al = null;

        if (accountStore != null)
        {
            al = accountStore.accountList;
        }
        
        Account n = ListMerger.findFirst(al != null ? al.items : null,
            new Account.AccountIdMatcher(account.id));
        // The old default is cleared first, so picking the current default keeps it default.
        if (f != null)
        {
            f.isDefault = 0;
            updateAccountRecord(f);
        }
        if (n != null)
        {
            n.isDefault = 1;
            updateAccountRecord(n);
        }
        return true;
    }
    
    /**
     *      Get account list.
     * 
     * @return  The list contains all the accounts.
     */
    @Override
    public final ArrayList getAccounts()
    {
        AccountList al = null;

        if (accountStore != null)
        {
            al = accountStore.accountList;
        }
        
        if (al != null)
        {
            // This is the list the store holds, not a copy; null means loadAccounts has not run.
            return al.items;
        }
        
        return null;
    }
    
    /**
     *      Register account to SIP server.
     * 
     * @return  0 on success, -60025 on failure.
     */
    @Override
    public final synchronized long register(ListenerRegistry mListeners,CallController controller,SipConfigurator mConfigurator) {
        // Only this entry point is synchronized; direct calls to doRegister are not serialized.
        return doRegister(mListeners,controller,mConfigurator);
    }
    
    /**
     *      Real register processing function.
     * 
     * @return  0 on success or when not offline, -60025 on failure.
     */
    @Override
    public final long doRegister(ListenerRegistry mListeners,CallController controller,SipConfigurator mConfigurator) {
        Account account = getDefaultAccount();
        // An invalid default account forces the offline state even if registration was in
        // progress.
        if (account == null || !account.isValid()) {
            setState(0, null);
            return -60025L;
        }
        
        // Registration is only started from the offline state
        if (state != 0) {
            return 0L;
        }
        // State 2 is set before the SDK calls, so a second call returns 0 without registering
        // again.
        setState(2, null);
        int rt;
        if (mListeners.acquireWifiLockIfNeeded(mConfigurator)) {
        	// setUser must succeed before registerServer is tried; the last argument is port 5060.
        	rt = controller.sdk.setUser(account.name, account.displayName,account.author, account.password,
                    account.realm, account.realm, account.port, account.stunServer, account.stunPort, null, 5060);
        	if(rt==0){
        		rt=sipSdk.registerServer(90, 0);  
        	}
            
        } else {
            setState(0, null);
            return -60025L;
        }
        
        if (rt != 0) {
            setState(0, null);
            return -60025L;
        }
        // Forwarding is set again on every successful registration: enabled only when the setting
        // is on and the target is non-empty and matches.
        Boolean isForward = mConfigurator.getBooleanSetting(R.string.prefrence_froward_call, false);
        String forwardTo = mConfigurator.getForwardCallTarget("");
        boolean isNull = forwardTo == null || "".equals(forwardTo);
        boolean isValid = false;
        if(!isNull){
        	isValid = (forwardTo!= null) && (Pattern.matches("(^(sip+(s)?+:))?(\\+)?[a-z0-9]+([_\\.-][a-z0-9]+)*@([a-z0-9]+([\\.-][a-z0-9]+)*)+(:[0-9]{2,5})?$", forwardTo) 
        			|| Pattern.matches("(^(sip+(s)?+:))?(\\+)?[a-z0-9]+([_\\.-][a-z0-9]+)*", forwardTo));
        }
        if(isForward && !isNull && isValid)
        {
        	sipSdk.enableCallForward(false, forwardTo);
        }else {
        	sipSdk.disableCallForward();
        } 
        // rt is 0 at this point.
        return rt;
    }
    
    /**
     *      Unregister SIP phone from SIP server.
     */
    @Override
    public final void unregister(ListenerRegistry listeners){
        // setState(0) also clears the registered flag.
        setState(0, null);
        sipSdk.unRegisterServer();
        listeners.releaseWifiLock();
    }
    
    /**
     *      Call this function to close account session when application is terminated.
     */
    @Override
    public final void close(ListenerRegistry listeners){
        setState(0, null);
        sipSdk.unRegisterServer();
        listeners.releaseWifiLock();
        registered = false;
    }
    
    /**
     *      Set registration state.
     * 
     * @param newState          The new state.
     * @param responseText      The description for the new state.
     */
    @Override
    public final void setState(final int newState, final String responseText) {
        state = newState;
        statusMessage = responseText;
        // registered holds only while state 1 does.
        registered = state == 1;
        
        // Observers are notified on every call, even when the state is unchanged.
        setChanged();
        notifyObservers(statusMessage);
    }
    
	@Override
	public final int getState() {
		return state;
	}
	
	@Override
	public final String getStatusMessage() {
		return statusMessage;
	}
    
}
