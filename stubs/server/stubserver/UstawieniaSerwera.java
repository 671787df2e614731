// Server replacement (stubs/server): points the app's server setting (slot 1) at the stand-in server, for tests and the start.
package stubserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.HTTPSUtils;

public class UstawieniaSerwera {

	/** Lokalizacja 1 = 127.0.0.1:port w domyślnych SharedPreferences aplikacji, ustawiona jako bieżąca. */
	public static void wskaz(Context context, int port) throws Exception {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		Const.Pref.Server.setName(p, "Serwer zastępczy", 1);
		Const.Pref.Server.setHost(p, "127.0.0.1", 1);
		Const.Pref.Server.setPort(p, String.valueOf(port), 1);
		HTTPSUtils.setServerUrl(context, 1);
	}
}
