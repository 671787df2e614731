/*
 * Item screen that keeps the inherited detail context actions and adds one Usuń action for
 * removing a link, bound to the UPR_ZADANIATOWARY_USUWANIE right.
 */
package pl.solnelix.gonetdroid.ui.system;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivityZadaniaTowary extends ActivityItem {
    @Override
    protected void onGetContextDetailActions() {
        // The base actions are kept by calling super before adding.
        super.onGetContextDetailActions();
        addContextAction(102, "Usuń", "Usuń powiązanie", 109, ContextAction.EXTRA, false, false, true, Const.Rights.UPR_ZADANIATOWARY_USUWANIE);
    }

    /**
     * Public key strings naming the related ids.
     */
    public static final String IDZADANIA = "idzadania";
    public static final String IDINSTALACJI = "idinstalacji";
    public static final String IDURZADZENIA = "idurzadzenia";
    public static final String IDKONTRAHENTA = "idkontrahenta";
}
