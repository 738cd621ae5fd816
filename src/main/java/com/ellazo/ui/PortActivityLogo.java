/*
 * Launch screen. When the application is not initialized it shows a splash layout, starts the
 * background service and posts SplashTimer to run after 3000 ms; otherwise it opens the tab screen
 * if the account manager's state is 1, or the login screen for any other state, and finishes.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.ellazo.PortApplication;
import com.voipmost.kkmeet.R;

import app.call.AccountManager;
import app.call.AppContext;
import app.call.SplashTimer;

public class PortActivityLogo extends Activity{

	public Handler splashHandler = null;
	private long splashDelay = 500;
	private AccountManager accountManager;
	public SplashTimer splashTimeout;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(!((PortApplication)getApplication()).initialized)
		{
			setContentView(R.layout.activity_splash);

			Intent intentService = new Intent(this,
					AppContext.class);
			startService(intentService);
			
			splashTimeout = new SplashTimer(this);
			splashHandler = new Handler();
			splashHandler.postDelayed(splashTimeout, 3000);
		}
		else
		{
			accountManager = ((PortApplication)getApplication()).component.accountManager;
			//Determine current session thru state
			if(accountManager.getState() == 1){
				Intent intent = new Intent();
				intent.setClass(this, PortTabActivity.class);
				startActivity(intent);
				finish();
			}else{
				Intent intent = new Intent();
				intent.setClass(this, PortActivityLogin.class);			
				startActivity(intent);
				finish();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Slide transitions run in opposite directions on leaving and on returning.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	@Override
	protected void onResume() {
		super.onResume();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning false without calling super skips the default key handling, so back does not
		// leave this screen.
		return false;
	}
}
