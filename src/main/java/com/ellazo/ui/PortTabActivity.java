package com.ellazo.ui;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import app.call.ContactSearchModel;
import app.call.FormViews;
import app.call.HomeActivity;
import app.call.ListViewHost;

/**
 * The main screen once logged in: tabs for the dial pad (first, since transfer and add-call
 * come back to it), the call history, the contacts and a new SMS. The options menu is the
 * current tab's; back keeps the app running in the background.
 */
public class PortTabActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("home").setIndicator("Dial")
				.setContent(new Intent(this, HomeActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("history").setIndicator("History")
				.setContent(new Intent(this, ListViewHost.class)));
		tabHost.addTab(tabHost.newTabSpec("contacts").setIndicator("Contacts")
				.setContent(new Intent(this, ContactSearchModel.class)));
		// MediaType 4 opens the SMS screen with the receiver row and the country picker; IM chats
		// open from a contact's details.
		tabHost.addTab(tabHost.newTabSpec("message").setIndicator("SMS")
				.setContent(new Intent(this, FormViews.class).putExtra("MediaType", 4)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt each time, so the menu follows the tab shown; none before a tab has started.
		menu.clear();
		Activity current = getCurrentActivity();
		return current != null && current.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return getCurrentActivity().onOptionsItemSelected(item);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is taken here, before the tab's activity would finish itself and the tabs.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				onBackPressed();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}
}
