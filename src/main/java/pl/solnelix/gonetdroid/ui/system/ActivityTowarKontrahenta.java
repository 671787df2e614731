/*
 * Configures the contractor-goods record screen. After the base class's actions it adds one
 * action, Usuń with id 102 and description Usuń powiązanie, which is passed the contractor-goods
 * delete right.
 */
package pl.solnelix.gonetdroid.ui.system;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivityTowarKontrahenta extends ActivityItem {

    public static final String CENAK = "cenak";
    public static final String IDKONTRAHENTA = "idkontrahenta";
    public static final String IDTOWARU = "idtowaru";
    public static final String ILOSCK = "ilosck";
    public static final String RABATPROCK = "rabatprock";
    public static final String USUNIETY = "usuniety";

    @Override
    protected void onGetContextDetailActions() {
        super.onGetContextDetailActions();

        addContextAction(102,
                "Usuń", "Usuń powiązanie", 109, ContextAction.EXTRA,
                false, false, true, Const.Rights.UPR_KONTRAHENCI_TOWARY_USUWANIE);
    }

}
