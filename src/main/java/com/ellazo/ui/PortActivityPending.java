/*
 * Shows a call that is not yet answered, chosen by the ID extra. It observes that call and redraws
 * through PendingRefresher on the UI thread; hang-up always works, and the answer buttons appear
 * only for incoming calls. While visible it shows over the lock screen, disables the keyguard and
 * holds a waking screen lock, releasing them in onStop and onPause.
 */
package com.ellazo.ui;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.voipmost.kkmeet.R;

import java.util.Observable;
import java.util.Observer;

import app.call.BaseActivity;
import app.call.CallController;
import app.call.CallSession2;
import app.call.PendingRefresher;

public class PortActivityPending extends BaseActivity implements Observer, View.OnClickListener
{
	private String callId;

	private TextView stateText;
	
	public CallSession2 currentCall;
	
	private KeyguardManager.KeyguardLock keyguardLock;
	private PowerManager.WakeLock wakeLock;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pending);
		
		Intent intent = getIntent();
		callId = intent.getStringExtra("ID");
		// An unknown id yields null; the screen then finishes with no buttons wired, but the
		// window flag below is still set.
		currentCall = callManager.getCallById(callId);
		app.activities.add(this);

		stateText = (TextView)findViewById(R.id.pending_state);
		if(currentCall != null){
			currentCall.addObserver(this);
			
			//Apply button listener
			findViewById(R.id.pending_hanup_call).setOnClickListener(this);
			findViewById(R.id.pending_accept_audiocall).setOnClickListener(this);
			findViewById(R.id.pending_accept_videocall).setOnClickListener(this);
			
			//Display caller name
			if(currentCall != null) {
				String callername = currentCall.contactName;
				((TextView)findViewById(R.id.pending_remote)).setText(callername);
				
				switch(currentCall.state)
				{
				// Any state other than 2 is shown as outgoing: both answer buttons are hidden,
				// leaving only hang-up.
				case 2:
					//Incoming call; call types 3 and 4 carry video
					if(currentCall.callType == 4 ||
									currentCall.callType == 3) {
						stateText.setText(getString(R.string.pending_video_in));
						findViewById(R.id.pending_accept_videocall).setVisibility(View.VISIBLE);
					} else {
						stateText.setText(getString(R.string.pending_audio_in));
						findViewById(R.id.pending_accept_videocall).setVisibility(View.GONE);
					}
					break;
				default:
					if(currentCall.callType == 3 ||
							currentCall.callType == 4) {
							stateText.setText(getString(R.string.pending_video_out));
					} else {
						stateText.setText(getString(R.string.pending_audio_out));
					}
					
					findViewById(R.id.pending_accept_videocall).setVisibility(View.GONE);
					findViewById(R.id.pending_accept_audiocall).setVisibility(View.GONE);
					break;
				}
			}
		}else{
			finish();
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		if (km != null)
		{
			if (keyguardLock == null)
			{
				keyguardLock = km.newKeyguardLock(PortActivityPending.class.getCanonicalName());
			}

			// Disabled only when the keyguard is blocking input; onStop reenables it and drops the
			// lock, so the next onStart makes a fresh one.
			if (km.inKeyguardRestrictedInputMode())
			{
				keyguardLock.disableKeyguard();
			}
		}

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (powerManager != null)
		{
			if (wakeLock == null)
			{
				// Created and acquired only while the field is null; onPause releases it and clears
				// the field. ON_AFTER_RELEASE keeps the screen lit briefly after release.
				wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.ON_AFTER_RELEASE,
						MainActivity.class.getCanonicalName());
				if (wakeLock != null)
				{
					wakeLock.acquire();
				}
			}

		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (keyguardLock != null)
		{
			keyguardLock.reenableKeyguard();
		}
		keyguardLock = null;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
		}
		wakeLock = null;
	}
	
	@Override
    public void update(Observable observable, Object data)
	{
		// Rect notifications are ignored; any other change refreshes the screen.
		if(data instanceof Rect)
		{
			return;
		}
		//Update UI thread
		runOnUiThread(new PendingRefresher(this));
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		/**Hang up the call when dialing, connecting or ringing*/
		case R.id.pending_hanup_call:
			//Hang up call
			synchronized(PortActivityPending.class){
				// Nothing happens in state 6. Otherwise an autoDial call is declined and any other
				// call terminated, inside a lock on the class object.
				if(currentCall.state != 6) {
					if(!currentCall.autoDial)
						currentCall.terminate();
					else
						currentCall.decline();
				}
			}
			break;
		
		case R.id.pending_accept_audiocall:
			acceptCall(false);
			break;
			
		case R.id.pending_accept_videocall:
			acceptCall(true);
			break;
		}
	}
	
	private void  acceptCall(boolean videoEnable){
		//Setup the callsession videoEnable flag
		currentCall.videoEnabled = videoEnable;
		//Do the answer
		long ret = currentCall.answer();
		// A non-zero result from answer is treated as failure: a toast is shown and no call is
		// held or joined.
		if(ret != 0){
			Toast.makeText(this, R.string.call_failed_tips, Toast.LENGTH_LONG).show();
			return;
		}else{
			// In conference mode the answered session joins the conference through the SDK of the
			// call's own engine; otherwise every other call is held.
			if(callController.conference){
				CallSession2 call = currentCall;
				CallController callController = call.engine;
				long sessionId = call.sessionId;
				if(callController.conference){
					callController.sdk.joinToConference(sessionId);
				}
			}else{
				//Hold all other calls
				callManager.holdOthers(currentCall);
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		app.activities.remove(this);
		if(currentCall != null){
			currentCall.deleteObserver(this);
		}
		super.onDestroy();
	}

	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			// Only a repeated back event, the key held down, ends the ringing call; a single press
			// does nothing. The true result below consumes every key, so back never closes this
			// screen.
			if(event.getRepeatCount() > 0)
			{
				if(callManager!=null)
				{
					//End the ringing call on a held back key
					CallSession2 callSessionInternal = callManager.getRingingCall();
					if(callSessionInternal != null)
					{
						if(!callSessionInternal.autoDial)
							callSessionInternal.terminate();
						else
							callSessionInternal.decline();
					}
				}
			}
		}
		//Should prevent any other key in this activity, so return true
		return true;
	}
}
