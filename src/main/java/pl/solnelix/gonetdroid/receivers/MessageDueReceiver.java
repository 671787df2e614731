package pl.solnelix.gonetdroid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.solnelix.gonetdroid.services.ServiceNotification;

/**
 * Wywoływany, gdy zaplanowana wiadomość GoNet może stać się "due" — zleca
 * sprawdzenie tego ServiceNotification.
 */
public class MessageDueReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ServiceNotification.checkForDueMessage(context);
	}

}
