/*
 * Item activity that adds only three public field-key constants, nazwa, symbol and kod, to
 * ActivityItem.
 */
package pl.solnelix.gonetdroid.ui.system;

import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivityWaluta extends ActivityItem {

    public static final String NAZWA = "nazwa";

    public static final String SYMBOL = "symbol";

    public static final String KOD = "kod";
}
