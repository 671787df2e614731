/*
 * Runs a ping worker thread inside the bindable service: a start intent with the PING boolean
 * extra set to true starts or restarts the thread, and destroying the service stops it.
 */
package pl.solnelix.gonetdroid.services;

import android.content.Intent;

import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.threads.BaseThread;
import pl.solnelix.gonetdroid.threads.PingThread;

public class ServiceWorker extends BaseService {
	
	public PingThread pingThread = null;

	@Override
	public void onCreate() {
		super.onCreate();
        Log.logInfo(this, "onCreate()");
	}
	
	public void startPingThread() {
		// Cancels any earlier thread first, ignoring failures, so only one ping thread is kept.
		if (pingThread!=null) {
			try {
				pingThread.cancel();
			}
			catch (Exception e) {
			}
			pingThread = null;
		}
		pingThread = (PingThread)BaseThread.startThread(PingThread.class);
	}

	@Override
    public void onDestroy() {
		// pingThread is still null here if no PING command arrived.
		BaseThread.stopThread(pingThread);
        Log.logInfo(this, "onDestroy()");
        super.onDestroy();
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            if (intent.getBooleanExtra("pl.solnelix.gonetdroid.PING", false))
                startPingThread();
        }
        return super.onStartCommand(intent, flags, startId);
    }
	
}
