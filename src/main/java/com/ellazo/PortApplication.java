package com.ellazo;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.SurfaceView;

import com.ellazo.ui.PortActivityPending;

import java.util.LinkedList;

import call.ActivityHost;
import app.call.SipEngine;

public class PortApplication extends Application implements ActivityHost{

	public SurfaceView previewSurface;
	public SurfaceView overlaySurface;
	public SipEngine component;
	public boolean initialized;
	
	public LinkedList activities = new LinkedList();
	/**Intent that opens the pending call screen*/
	public PendingIntent pendingIntent;
	
	@Override
	public void onCreate() {
		super.onCreate();

		Intent toIntent = new Intent();
		toIntent.setClass(PortApplication.this, PortActivityPending.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingintent = PendingIntent.getActivity(
				PortApplication.this, 0, toIntent, 0);
		// Only a null field takes the new PendingIntent, so a value assigned earlier is kept.
		if(this.pendingIntent == null) {
			this.pendingIntent = pendingintent;
		}
	}

		@Override
		public final void addActivity(Activity activity) 
		{
			activities.add(activity);
		}
	
		@Override
		public final void removeActivity(Activity activity) 
		{
			activities.remove(activity);
	
		}
		
		public final void finishAllActivities()
		{
			// Entries are cast without a check, so the list must hold only Activity instances.
			for (Object obj : activities)
			{
				((Activity)obj).finish();
			}
		}

		/**
		 * Opens the pending call screen for the given call
		 * @param callId the CallSession2.callId
		 */
		public final void sendPendingIntent(final String callId) 
		{
			final Intent info = new Intent();
			// The extra is merged into the stored intent, so the pending screen reads the call id
			// under "ID". A cancelled intent is only logged.
			info.putExtra("ID", callId);
			try {
				pendingIntent.send(getApplicationContext(), 0, info );
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}

		@Override
		public final SipEngine getComponent()
		{
			return this.component;
		}
}
