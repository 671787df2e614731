/*
 * Declares the column keys of an invoice line-item record and otherwise inherits the base item
 * screen unchanged.
 */
package pl.solnelix.gonetdroid.ui.system;

import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivityFakturaPozycja extends ActivityItem {
	public static final String IDTOWARU = "idtowaru";
	public static final String CENANETTO = "cenanetto";
	public static final String ANULOWANY = "anulowany";
	public static final String IDTYPU = "idtypu";
}
