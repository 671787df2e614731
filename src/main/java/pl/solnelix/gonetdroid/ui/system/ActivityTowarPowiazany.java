/*
 * Configures the related-goods record screen. It adds a Usuń action that is passed the
 * related-goods delete right, and its local validation rejects linking a good to itself.
 */
package pl.solnelix.gonetdroid.ui.system;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivityTowarPowiazany extends ActivityItem {

    public static final String IDTOWARU = "idtowaru";
    private static final String IDRODZAJ = "idrodzaj";
    public static final String IDTOWARUROOT = "idtowaruroot";
    private static final String OPIS = "opis";
    private static final String USUNIETY = "usuniety";

    @Override
    protected void onGetContextDetailActions() {
        super.onGetContextDetailActions();

        addContextAction(102, "Usuń",
                "Usuń powiązanie", 109, ContextAction.EXTRA, false,
                false, true, Const.Rights.UPR_TOWARY_POWIAZANE_USUWANIE);
    }

    @Override
    protected boolean onValidateLocal() {
        boolean result;

        // If a good is chosen and its id equals the root good's id, the error is shown on the
        // idtowaru field and validation fails. For example, root 15 with chosen 15 is rejected,
        // while an empty choice goes on to the base check.
        if (!isEmpty(IDTOWARU) && getValueInteger(IDTOWARU) == getValueInteger(IDTOWARUROOT)) {
            String message = "nie można wiązać towaru samego ze sobą";
            showError(IDTOWARU, "Nie można wiązać towaru samego ze sobą", message);
            result = false;
        }
        else
            result = super.onValidateLocal();

        return result;
    }
}
