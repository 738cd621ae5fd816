/*
 * Hosts the in-call screen, swapping a call fragment and a dialpad fragment in one content view.
 * On resume it takes the engine's live call and finishes when there is none, then registers a
 * proximity listener that shows the dialpad when something is near and the call view otherwise;
 * onPause removes it. It observes the engine's call list, finishing once the list is empty and
 * re-applying the live call when an active event's call reaches state 7.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.ellazo.PortApplication;
import com.voipmost.kkmeet.R;

import java.util.Observable;
import java.util.Observer;

import app.call.AccountList;
import app.call.AvCallFragment;
import app.call.CallController;
import app.call.CallManager;
import app.call.CallSession2;
import app.call.CallUiHelper;
import app.call.DialpadFragment;
import app.call.SipEngine;

public class MainActivity extends Activity implements Observer{

	public static void showHome(MainActivity activity)
	{
		activity.showHomeFragment();
	}

	/**
	 * Outside conference mode every other call is held before this one is resumed; in conference
	 * mode no call changes state and only the current call reference is updated.
	 */
	public static void applyCall(MainActivity activity, CallSession2 callSession) 
	{	
		if(!activity.callController.conference){
			//Hold all other calls
			activity.callManager.holdOthers(callSession);

			//Resume the current call
			callSession.unhold();
		}
		activity.currentCall = callSession;
	}
	
	
	/**
	 * A null proximitySensor means not registered: registerSensorListener sets it and registers,
	 * unregisterSensorListener unregisters and clears it.
	 */
	final class ProximityListener implements SensorEventListener {
        private MainActivity owner = null;
        final SensorManager sensorManager;
        Sensor proximitySensor;
        float maxRange;

        private ProximityListener () {
            owner = MainActivity.this;
            sensorManager = (SensorManager) owner.getSystemService(Context.SENSOR_SERVICE);
        }

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

        @Override
        public final void onSensorChanged(SensorEvent event) {
            try {
                if (event.values != null && event.values.length > 0) {
                    // Readings below 5 count as near. Each branch replaces the fragment only when
                    // a different one is current, so repeated readings on the same side don't
                    // rebuild the view.
                    if (event.values[0] < 5.0f) {
                        Log.d("", "reenableKeyguard()");
                        //Something is close to the sensor: switch to the dialpad
                        if(currentFragment != dialpadFragment) {
                        	owner.showDialpadFragment();
                        	return;
                        }
                    } else {
                        Log.d("", "disableKeyguard()");
                        if(currentFragment != homeFragment){
                        	showHome(MainActivity.this);
                        }
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		
    }
	
	private int mode = 0;
	Fragment currentFragment;
	AvCallFragment homeFragment = null;
	DialpadFragment dialpadFragment = null;
	private View contentView = null;
	public CallManager callManager = null;
	private CallSession2 currentCall = null;
	public CallController callController = null;
	private ProximityListener proximityListener;
	public CallUiHelper callUiHelper = new CallUiHelper(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainview);

		contentView = findViewById(R.id.content);
		
		showHomeFragment();
		
		SipEngine sipEngine = ((PortApplication) getApplicationContext()).component;
		callManager = sipEngine.callManager;
		callManager.getCalls().addObserver(this);
		callController = sipEngine.callController;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		callManager.getCalls().deleteObserver(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		currentCall = callManager.getLiveCall();
		// finish does not end this method, so the listener below is still registered and is
		// removed again in onPause.
		if (currentCall == null)
		{
			finish();
		}
		
		if (proximityListener == null)
		{
			proximityListener = new ProximityListener();
		}
		registerSensorListener();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterSensorListener();
	}
	
	private void registerSensorListener(){
		// Registers only while the sensor field is null, so repeated resumes never register twice;
		// on a device without a proximity sensor it stays null and nothing registers.
		if(proximityListener != null && proximityListener.sensorManager != null
				&& proximityListener.proximitySensor == null) {
			
			proximityListener.proximitySensor = proximityListener.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if(proximityListener.proximitySensor != null) {
            	proximityListener.maxRange = proximityListener.proximitySensor.getMaximumRange();
            	proximityListener.sensorManager.registerListener(proximityListener, proximityListener.proximitySensor, SensorManager.SENSOR_DELAY_UI);
            }		

		}
	}
	
	private void unregisterSensorListener(){
		if(proximityListener != null && proximityListener.sensorManager != null
				&& proximityListener.proximitySensor != null) {
			
			proximityListener.sensorManager.unregisterListener(proximityListener);
			proximityListener.proximitySensor = null;
		}
	}
	
	
	private void showHomeFragment() 
	{
		// A new call fragment is built on each call, while the dialpad fragment is reused.
		// commitAllowingStateLoss lets the swap run even after instance state was saved.
		homeFragment = new AvCallFragment();
		currentFragment = homeFragment;
		getFragmentManager().beginTransaction()
		.replace(R.id.content, homeFragment).commitAllowingStateLoss();
	}

	private void showDialpadFragment() 
	{
		if(dialpadFragment == null)
		{
			dialpadFragment = new DialpadFragment();
		}
		currentFragment = dialpadFragment;
		getFragmentManager().beginTransaction()
		.replace(R.id.content, dialpadFragment).commitAllowingStateLoss();
	}

	@Override
    public synchronized void update(Observable observable, Object data)
	{
		// An empty call list closes the screen before the event is examined.
		if(callManager.getCalls().items.size() <= 0) {
			finish();
			return;
		}
		if (data != null && AccountList.CallEvent.class.isInstance(data)
				&& ((AccountList.CallEvent)data).isActive)
		{
			CallSession2 callSession = (CallSession2)((AccountList.CallEvent)data).call;
			
			// If the engine's live call differs from the event's call, that live call is resumed
			// and the others held through applyCall; the call view is rebuilt either way.
			if(callSession.state == 7) 
			{
				currentCall = callManager.getLiveCall();
				if(currentCall != callSession && currentCall != null)
				{	
					applyCall(this, currentCall);
				}			
				
				showHomeFragment();
			}
		}
	}
}
