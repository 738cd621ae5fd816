/*
 * Starts the background call service with an "autostarted" extra once the device finishes booting,
 * but only when the start-at-boot preference is on.
 */
package com.ellazo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.voipmost.kkmeet.R;

import app.call.AppContext;

public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
		    SharedPreferences settings = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
		    String key = context.getResources().getString(R.string.prefrence_start_at_boottime);
	     	// The resource boolean is the fallback when the preference has never been written, so
	     	// a fresh install follows the built-in setting instead of false.
	     	if(settings != null && settings.getBoolean(key, context.getResources().getBoolean(R.bool.start_at_boottime))) {
	     		intent = new Intent(context,
	                    AppContext.class);
	            intent.putExtra("autostarted", true);
	            context.startService(intent);
	     	}
        }
	}

}
