/*
 * Item screen with no overrides; it only exposes the OPCJE field-name constant.
 */
package pl.solnelix.gonetdroid.ui.system;

import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivityPocztaKonf extends ActivityItem {
	public static final String OPCJE = "opcje";
}
