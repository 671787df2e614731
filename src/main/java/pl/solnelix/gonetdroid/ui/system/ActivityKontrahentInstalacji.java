/*
 * Detail screen for a link between a contractor and an installation. It adds delete and archive
 * actions to the context menu and locks key fields depending on the add or edit mode.
 */
package pl.solnelix.gonetdroid.ui.system;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivityKontrahentInstalacji extends ActivityItem {
    public final static String
	IDINSTALACJI = "idinstalacji";

    private final static String
            IDKONTRAHENTA = "idkontrahenta",

	IDTYPU = "idtypu",

	UWAGI = "uwagi",

arc = "arc";


   @Override
    protected String[] getRequiredFields() {
        return new String[] {
                IDINSTALACJI,

				IDKONTRAHENTA,

				IDTYPU,

				UWAGI,

				arc
		};
    }

	/**
	 * The arc flag picks exactly one of the two archive actions: records not yet archived offer
	 * moving to the archive, archived ones offer restoring. The delete action is always added.
	 */
	@Override
	protected void onGetContextDetailActions() {
		super.onGetContextDetailActions();

		addContextAction(102, "Usuń", "Usuń powiązanie", 109, ContextAction.EXTRA, false, false, true);

		if (!getValueBoolean(arc)) {
			addContextAction(103, "Do archiwum", "Przenieś do archiwum", 642, ContextAction.MORE, false, false, true);
		}

		if (getValueBoolean(arc)) {
			addContextAction(104, "Z archiwum", "Usuń z archiwum", 602, ContextAction.MORE, false, false, true);
		}
	}


	/**
	 * In ADD mode a side is locked only when it arrives already filled, so the preset link cannot
	 * be changed but an empty field can still be chosen. In EDIT mode the installation is locked
	 * unconditionally, while the contractor, type and notes stay editable.
	 */
	@Override
	protected void onGetMetadataItems() {
		super.onGetMetadataItems();

		switch (getMode()) {
			case Const.ActivityItemModes.ADD:
				if (!isEmpty(IDKONTRAHENTA))
					getItem(IDKONTRAHENTA).setReadOnly(true);

				if (!isEmpty(IDINSTALACJI))
					getItem(IDINSTALACJI).setReadOnly(true);
				break;
			case Const.ActivityItemModes.EDIT:
				getItem(IDINSTALACJI).setReadOnly(true);
				break;
		}
	}


}
