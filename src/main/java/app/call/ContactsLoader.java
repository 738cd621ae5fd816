/*
 * Runs a message loop on whatever thread calls run. It stores that thread's Looper in the owner's
 * looper field and queues a LooperStarter, which runs once the loop starts. run blocks until that
 * loop quits.
 */
package app.call;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

final class ContactsLoader implements Runnable {
    final ContactsManager owner;

    ContactsLoader(ContactsManager owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        Log.d(ContactsManager.TAG, "Observer Looper enter()");
        Looper.prepare();
        this.owner.looper = Looper.myLooper();
        Handler handler = new Handler();
        handler.post(new LooperStarter(this, handler));
        Looper.loop();
        Log.d(ContactsManager.TAG, "Observer Looper exit()");
    }
}
