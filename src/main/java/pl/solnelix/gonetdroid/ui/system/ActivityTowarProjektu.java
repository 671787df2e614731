/*
 * Configures the project-goods link screen so that the chosen stage stays tied to the chosen
 * project. Picking a stage is refused until a project is set, changing the project clears the
 * stage, and the stage chooser list is filtered to the current project. The screen also adds a
 * Usuń action that is passed the project-goods delete right.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.Intent;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.entities.ContextAction;
import pl.solnelix.gonetdroid.entities.FilterValue;
import pl.solnelix.gonetdroid.entities.FilterValues;
import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.ui.base.ActivityItem;

/***************************************************************************
 * Widok towaru projektu
 ***************************************************************************/
public class ActivityTowarProjektu extends ActivityItem {

    public static final String IDETAPU = "idetapu";
    public static final String IDINWESTYCJI = "idinwestycji";
    public static final String IDTOWARU = "idtowaru";
    public static final String USUNIETY = "usuniety";

    @Override
    protected void onGetContextDetailActions() {
        super.onGetContextDetailActions();

        addContextAction(102, "Usuń",
                "Usuń powiązanie", 109, ContextAction.EXTRA, false,
                false, true, Const.Rights.UPR_PROJEKTY_TOWARY_USUWANIE);
    }

    @Override
    protected boolean onBeforeChooseValue(MetadataItem item) {
        // While no project is selected, choosing a stage is blocked with a short toast; all other
        // fields go to the base class.
        if (item.is(IDETAPU)) {
            if (isEmpty(IDINWESTYCJI)) {
                getApp().toastShort("Najpierw wybierz projekt");
                return false;
            }
        }

        return super.onBeforeChooseValue(item);
    }

    @Override
    protected boolean onBeforeSetValue(MetadataItem item, Value newValue) {
        // For example, switching the project from 3 to 5 empties idetapu, while setting 3 again
        // keeps it. The base class still decides whether the new value is accepted.
        if (item.is(IDINWESTYCJI))
            if (item.getValue().asInteger() != newValue.asInteger())
                setValueEmpty(IDETAPU);

        return super.onBeforeSetValue(item, newValue);
    }

    @Override
    protected FilterValues onGetListFilterValues(int tableId, int listActivityMode, String refreshRowId, FilterValues values, Intent intent, int menuId) {
        // Only the stage list in choose mode is filtered here. It is limited to idinwestycja equal
        // to the current project, labelled with that project's display value, and the REFRESH
        // extra is set to true on the list's intent.
        if (tableId == Const.TableId.T_INWESTYCJAETAP && listActivityMode == Const.ActivityListModes.CHOOSE) {
            values.clear("arc");

            values.getItems().add(new FilterValue("idinwestycja", 1, Value
                    .getValue(getValueInteger(IDINWESTYCJI), 2), getDisplayValue(IDINWESTYCJI), true, true));

            intent.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
        } else
            values = super.onGetListFilterValues(tableId, listActivityMode, refreshRowId, values, intent, menuId);

        return values;
    }

}
