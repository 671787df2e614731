/*
 * Configures the editor for dictionary records. It locks or hides fields depending on the mode and
 * the user's rights, and picks icons for two fields. After each save it drops the cached
 * dictionary for the record's type, so the next read fetches that dictionary again.
 */
package pl.solnelix.gonetdroid.ui.system;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.responses.ResponseCache;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivitySlownik extends ActivityItem {

    private static final String IDTYPU = "idtypu";
    public static final String INFOINTEGER = "infointeger";
    public static final String INFOMEMO = "infomemo";
    private static final String USUNIETY = "usuniety";

    @Override
    protected String[] getRequiredFields() {
        return new String[] { "idtypu", "infointeger", "usuniety" };
    }

    @Override
    protected void onGetMetadataItems() {
        // Only ADD and EDIT are handled here, so in any other mode the fields keep whatever state
        // they already had.
        switch (getMode()) {
        case Const.ActivityItemModes.ADD:
            // When adding, a type that was filled in beforehand stays fixed, and the deletion flag
            // is hidden for a new record.
            if (!isEmpty(IDTYPU))
                getItem(IDTYPU).setReadOnly(true);

            getItem(USUNIETY).setVisible(false);
            break;

        case Const.ActivityItemModes.EDIT:
            getItem(IDTYPU).setReadOnly(true);

            if (!hasRight(Const.Rights.UPR_ADMINISTRACJA_USUN_PRZYWROC_SLOWNIK))
                getItem(USUNIETY).setReadOnly(true);

            break;
        }
    }

    @Override
    protected int onGetIco(MetadataItem item, int ico) {
        // Other keys return the incoming icon unchanged, and this override does not consult the
        // base class.
        if (item.getKey().equals(IDTYPU))
            ico = 902;

        if (item.getKey().equals(INFOINTEGER))
            ico = 860;

        return ico;
    }

    @Override
    public void onAfterSaveItem(boolean inserting, int recordId) {
        super.onAfterSaveItem(inserting, recordId);

        // Uniewaznij slowniki (musza zostac odswiezone podczas kolejnego
        // pobierania)
        ResponseCache.flushDictionary("DBSL" + getValueInteger(IDTYPU));
    }
}
