/*
 * Login screen: it fills the username, password, remember-me and log toggles from the account
 * manager's default account, and posts an automatic login on create when that account is valid,
 * remembered and the FromAccount extra is not set. A login attempt saves the account, initializes
 * the engine with the account's transport and log flag, shows a progress dialog and starts
 * LoginTask on a new thread. Manager changes reach update, which posts LoginRefresher to the UI
 * thread so handleLoginState can react.
 */
package com.ellazo.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.voipmost.kkmeet.R;

import java.util.Observable;
import java.util.Observer;

import app.call.Account;
import app.call.AccountListActivity;
import app.call.AboutActivity;
import app.call.AppContext;
import app.call.AutoLoginTask;
import app.call.BaseActivity;
import app.call.LoginDialogDismissListener;
import app.call.LoginRefresher;
import app.call.LoginTask;
import app.call.NameSettingsActivity;
import app.call.ProgressCancelListener;

public class PortActivityLogin extends BaseActivity 
									implements Observer,View.OnClickListener,CompoundButton.OnCheckedChangeListener{
		
	private Account account;
	private String[] transportTypes;
	
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// Defaults to false, so only a launch that sets this extra suppresses auto login.
		boolean fromAccount = this.getIntent().getBooleanExtra("FromAccount", false);
		
		app.activities.add(this);
		
		setContentView(R.layout.activity_login);

		findViewById(R.id.login_show_advance_setting).setOnClickListener(this);
		findViewById(R.id.login_user_register).setOnClickListener(this);
		((ToggleButton)findViewById(R.id.login_remember_me)).setOnCheckedChangeListener(this);
		findViewById(R.id.login_show_accounts).setOnClickListener(this);
		findViewById(R.id.login_show_about).setOnClickListener(this);
		findViewById(R.id.login_enable_log).setOnClickListener(this);
		findViewById(R.id.login_names).setOnClickListener(this);

 	account = accountManager.getDefaultAccount();
		
		// With no default account a blank one is used, so later code can write into account
		// without null checks. Auto login is posted rather than run, so it runs after onCreate
		// returns.
		if(account == null)	{
			account = new Account();
		}
		else if(account.isValid() && (account.rememberMe == 1) && !fromAccount)
		{
			new Handler().post(new AutoLoginTask(this));
		}
		transportTypes = getResources().getStringArray(R.array.transports_type);
	}
	
	@Override 
	protected void onResume()
	{
		super.onResume();
		// The observer is attached only between onResume and onPause, so changes while the screen
		// is hidden are not delivered; fillFields redraws from account, which onActivityResult may
		// have just replaced.
		accountManager.addObserver(this);
		fillFields(account);
	}
	
	@Override 
	protected void onPause()
	{
		super.onPause();
		accountManager.deleteObserver(this);
	}
	
	/***
	* Fill fields from the given account
	*/
	private void fillFields(Account account)
	{
		// A null name or password leaves that text field unchanged; the toggles are checked only
		// when the flag equals 1.
		if (account != null)
		{
			EditText usernameText = (EditText)findViewById(R.id.login_edit_username);
			String username = account.name;
			if (username != null)
			{
				usernameText.setText(username);
			}
			
			EditText editText = (EditText)findViewById(R.id.login_edit_password);
			String password = account.password;
			if (password != null)
			{
				editText.setText(password);
			}
			
			int rememberMeInt = account.rememberMe;
			((ToggleButton)findViewById(R.id.login_remember_me)).setChecked(rememberMeInt == 1);
			//Choose log pref
			((ToggleButton)findViewById(R.id.login_enable_log_toggle)).setChecked(account.enableLog == 1);
		}
	}
	
	/***
	* Read fields into the given account
	*/
	private void readFields(Account account)
	{
		// Only name and password are copied; remember-me and the log flag are written into account
		// directly by their own listeners.
		if (account != null)
		{
			account.name = ((EditText)findViewById(R.id.login_edit_username)).getText().toString();
			account.password = ((EditText)findViewById(R.id.login_edit_password)).getText().toString();
		}
	}
	
	/***
	* Attempt to do login
	*/
	public final void attemptLogin()
	{
		//Input is invalid, bring up error message
		if(!account.isValid()) {
			new AlertDialog.Builder(this)
						.setIcon(R.drawable.app_icon)
						.setMessage(R.string.login_input_tips)
						.setTitle(android.R.string.dialog_alert_title)
						.setPositiveButton(android.R.string.ok, new LoginDialogDismissListener(this))
						.show();
			return;
		}
		
		//Check login state
		switch (accountManager.getState()) {
		// Only this state starts a new login; state 2 just reshows the dialog and state 1 does
		// nothing.
		case 0: {
			//Logged off: update default account
			accountManager.saveAccount(account);
			//Engine initialize start
			int error =  app.component.initialize(accountManager.getDefaultAccount().transport,
					accountManager.getDefaultAccount().enableLog == 1 ? true : false);

			//Initialize error handling
			switch(error)
			{
			// These two codes only show a long toast; every result, these included, still goes on
			// to the progress dialog and login thread.
			case -60087:		
				Toast.makeText(PortActivityLogin.this, "", Toast.LENGTH_LONG).show();
				break;
			case -60086:
				Toast.makeText(PortActivityLogin.this, "", Toast.LENGTH_LONG).show();
				break;
			}
			
			showProgress();
			
			//Begin login			
			new Thread(new LoginTask(this)).start();
		}
			return;
		case 1: {
			//Already logged in
		}
			return;
		case 2: {
			//Login in progress: show the progress dialog
			showProgress();
		}
			return;
		}
	}
	
	private void showProgress() 
	{
		// Created once and reused; settings are applied only when it is not already showing, so a
		// call while it is visible changes nothing.
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(this, 0);
		}
		if (!progressDialog.isShowing())
		{
			progressDialog.setMessage(getString(R.string.login_login_tips));
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new ProgressCancelListener(this));
			progressDialog.show();
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Notifications can arrive on whichever thread notifies, so the refresh is posted to the
		// UI thread.
		runOnUiThread(new LoginRefresher(this));
	}
	
	public final void handleLoginState() {
		// State 0 shows any status message and dismisses the dialog, leaving the user here; state
		// 1 dismisses it, opens the tab screen and finishes this one so back does not return here;
		// state 2 keeps the dialog up.
		switch (accountManager.getState()) {
		case 0: {
			CharSequence alert = accountManager.getStatusMessage();
			if (alert != null)
			{
				Toast.makeText(this, alert, Toast.LENGTH_LONG).show();

			}
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
		}
			break;
		case 1: {
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
			startActivity(new Intent(this, PortTabActivity.class));
			finish();
		}
			break;
		case 2: {
			showProgress();
		}
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_user_register: {
			// Field text is copied into account first because attemptLogin checks and saves
			// account, not the text fields.
			readFields(account);
			attemptLogin();
		}
			break;
		case R.id.login_show_accounts : {
		startActivityForResult(new Intent(this, AccountListActivity.class), 
				R.id.login_show_accounts);
		}
			break;
		
		case R.id.login_show_advance_setting: {
			View advanceSettings = findViewById(R.id.advance_settings);
			ImageView indicate = (ImageView)findViewById(R.id.login_indicate);
			TextView about = (TextView)findViewById(R.id.about_summary);
			TextView text = (TextView)findViewById(R.id.login_indicate_text);
			// Opening the panel also writes the app name and installed version into the about
			// line, keeping 0.0 if the package lookup fails.
			if (advanceSettings.getVisibility() == View.GONE){
				advanceSettings.setVisibility(View.VISIBLE);
				indicate.setImageResource(R.drawable.login_arrow_down);
				text.setText(R.string.login_hide_options);
				
				String versionName = "0.0";
				try
				{
					versionName = this.getApplication().getPackageManager().getPackageInfo(
						this.getApplication().getPackageName(), 0).versionName;
				}
				catch (PackageManager.NameNotFoundException e)
				{
				
				}
				
				about.setText(getString(R.string.app_name) + " " +  versionName);
			}
			else {
				indicate.setImageResource(R.drawable.login_arrow_right);
				advanceSettings.setVisibility(View.GONE);
				text.setText(R.string.login_show_options);
			}
		}
			break;
		case R.id.login_show_about: {
			readFields(account);
			startActivity(new Intent(this, AboutActivity.class));
		}
			break;
			
		//Log pref
		case R.id.login_enable_log:
			ToggleButton logClick = (ToggleButton)findViewById(R.id.login_enable_log_toggle);
			// The row click flips the toggle itself and stores 1 or 0 in account; it is persisted
			// only when account is saved later.
			logClick.setChecked(!logClick.isChecked());
			account.enableLog = logClick.isChecked() ? 1 : 0;
			break;

		// The names screen edits this account; the next saveAccount stores its edit.
		case R.id.login_names:
			readFields(account);
			startActivityForResult(new Intent(this, NameSettingsActivity.class).putExtra("User", account),
					R.id.login_names);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// The account list case swaps in the manager's default account only when it is a different
		// object, then refills; RESULT_OK takes the edited account from the User extra, and the
		// onResume that follows refills the fields.
		switch (resultCode)
		{
		case R.id.login_show_accounts: {
			Account defaultAccount = accountManager.getDefaultAccount();
			if (defaultAccount != null && defaultAccount != account){
				account = defaultAccount;
				fillFields(account);
			}
		}
			break;
		case RESULT_OK:
			account = (Account) data.getSerializableExtra("User");
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		switch (buttonView.getId()) {
		case R.id.login_remember_me: {
			// Saved at once when the account is valid; otherwise the flag stays only in memory
			// until a later save.
			account.rememberMe = isChecked ? 1 : 0;
			if (account.isValid()){
				accountManager.saveAccount(account);
			}
		}
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// With no visible progress dialog, back stops the background service and closes the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((progressDialog == null) || (!progressDialog.isShowing())) {
				Intent intentService = new Intent(this, AppContext.class);
				stopService(intentService);
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy(){
		app.activities.remove(this);
		super.onDestroy();
	}
}
