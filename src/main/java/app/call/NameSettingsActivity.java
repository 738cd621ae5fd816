/*
 * Round-trips one account through three edit fields: display name, authorization name and domain.
 * When Back is pressed, the edited text is written into the same account object, which is returned
 * under the "User" key with RESULT_OK.
 */
package app.call;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.voipmost.kkmeet.R;

/**
 * Edits the Account passed in the "User" extra; the activity stays in app.activities from onCreate
 * until onDestroy.
 */
public class NameSettingsActivity extends BaseActivity {
	private Account user = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app.activities.add(this);
		Intent intent = this.getIntent();
		user = (Account) intent.getSerializableExtra("User");

		setContentView(R.layout.activity_names);
		((TextView) findViewById(R.id.titlename)).setText(R.string.names_title);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The fields are filled in onResume, so they are reloaded from the account every time the
		// activity returns to the foreground.
		String dispalyname = user.displayName;
		EditText displayname_edit = (EditText) findViewById(R.id.names_edit_dispalyname);
		displayname_edit.setText(dispalyname);
		// The caret is moved to the end only for a non-empty display name. A null or empty name
		// leaves it at the start.
		boolean focus = dispalyname == null || "".equals(dispalyname);
		if (!focus) {
			displayname_edit.setSelection(dispalyname.length());
		}

		String authname = user.author;
		EditText authname_edit = (EditText) findViewById(R.id.names_edit_authorizationname);
		authname_edit.setText(authname);

		String domain = user.domain;
		EditText domain_edit = (EditText) findViewById(R.id.names_edit_domain);
		domain_edit.setText(domain);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The result is set before super handles Back, so it is already in place when the
			// activity finishes. An empty field is stored as an empty string, not null.
			Intent intent = new Intent();
			String dispalyname = ((EditText) findViewById(R.id.names_edit_dispalyname)).getText().toString();
			user.displayName = dispalyname;
			String authname = ((EditText) findViewById(R.id.names_edit_authorizationname)).getText().toString();
			user.author = authname;
			String domain = ((EditText) findViewById(R.id.names_edit_domain)).getText().toString();
			user.domain = domain;
			intent.putExtra("User", user);
			setResult(RESULT_OK, intent);
			break;
		default:
			break;
		}
		// Returning super's answer keeps the normal Back handling, so the activity still closes.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		app.activities.remove(this);
		super.onDestroy();
	}

}
