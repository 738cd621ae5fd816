/*
 * Shows each stored account as a name@realm row and hands the tapped account to the account
 * manager as the new default before closing.
 */
package app.call;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.voipmost.kkmeet.R;

import java.util.ArrayList;

/**
 * Lists the stored accounts; picking one makes it the default and returns
 * R.id.login_show_accounts, the result code the login screen reloads on.
 */
public class AccountListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * Kept so a tapped position maps back to its Account, because the adapter holds only the
	 * strings built from it.
	 */
	private ArrayList accounts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accounts = accountManager.getAccounts();
		ArrayList<String> names = new ArrayList<String>();
		for (Object o : accounts) {
			Account account = (Account) o;
			// A null name or realm shows as the text null here.
			names.add(account.name + "@" + account.realm);
		}
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position indexes accounts directly because names was built in the same order.
		accountManager.setDefaultAccount((Account) accounts.get(position));
		// This is a custom result code rather than RESULT_OK, so the caller must compare against
		// that id.
		setResult(R.id.login_show_accounts);
		finish();
	}
}
