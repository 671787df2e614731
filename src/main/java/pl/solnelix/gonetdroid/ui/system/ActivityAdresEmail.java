/*
 * Defines the item form for an email address record: it requires the EMAIL, IDADRESATA and GLOWNY
 * fields, shows the EMAIL value as subtitle and gives the EMAIL field its own icon.
 */
package pl.solnelix.gonetdroid.ui.system;

import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivityAdresEmail extends ActivityItem {


	@Override
	protected String[] getRequiredFields() {
		return new String[] {
				EMAIL, IDADRESATA, GLOWNY };
	}

	@Override
	protected int onGetIco(MetadataItem item, int itemIco) {
		// Only the EMAIL field gets icon 358; every other field keeps the icon passed in.
		if (item.getKey().equals(EMAIL))
			return 358;
		return itemIco;
	}

	@Override
	protected String getSubtitle() {
		return getValueString(EMAIL);
	}
	
	public final static String EMAIL = "email";
	public final static String IDADRESATA = "idadresata";
	public final static String GLOWNY = "glowny";

}
