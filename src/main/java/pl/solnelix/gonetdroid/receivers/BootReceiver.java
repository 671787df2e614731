/*
 * On any broadcast it receives, without checking the intent's action, loads the app's default
 * shared preferences and passes them with false to BaseActivity.setupNotificationService.
 */
package pl.solnelix.gonetdroid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import pl.solnelix.gonetdroid.ui.base.BaseActivity;

public class BootReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		BaseActivity.setupNotificationService(context, sharedPref, false);
	}
	
}
