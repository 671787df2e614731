/*
 * Android service that hands same-process clients a binder whose getService returns the running
 * service itself, so bound callers can call its methods directly.
 */
package pl.solnelix.gonetdroid.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

@SuppressLint("Registered")
public class BaseService extends Service {
	private LocalBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class LocalBinder extends Binder {
		/**
		 * Returns the enclosing service instance, not a copy.
		 */
		public BaseService getService() {
			return BaseService.this;
		}
	}
}
