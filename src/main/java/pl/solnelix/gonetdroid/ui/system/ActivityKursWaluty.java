/*
 * Currency exchange rate detail screen that only declares its field key names.
 */
package pl.solnelix.gonetdroid.ui.system;

import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivityKursWaluty extends ActivityItem {
	public final static String IDKURSU = "idkursu", IDWALUTY = "idwaluty", KURSL = "kursl", KURSM = "kursm", KURSDATA = "kursdata";
}
