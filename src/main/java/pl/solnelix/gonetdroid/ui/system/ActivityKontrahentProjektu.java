/*
 * Detail screen for a contractor's assignment to a project with a stage and a role. The stage
 * field depends on the chosen project. Choosing a stage is blocked until a project is set.
 * Changing the project clears the stage. The stage picker list is filtered to the current project
 * through onGetListFilterValues.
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

public class ActivityKontrahentProjektu extends ActivityItem {
    public final static String
            IDINWESTYCJI = "idinwestycji",
            IDKONTRAHENTA = "idkontrahenta",
            IDETAPU = "idetapu",
            IDROLI = "idroli";

    @Override
    protected String[] getRequiredFields() {
        return new String[] {
                IDINWESTYCJI,
                IDKONTRAHENTA,
                IDETAPU,
                IDROLI
        };
    }
    @Override
    protected void onGetContextDetailActions() {
        super.onGetContextDetailActions();

        addContextAction(102, "Usuń", "Usuń powiązanie", 109, ContextAction.EXTRA, false, false, true);
    }

    /**
     * Returns false without asking the superclass when the stage is requested before a project
     * exists, so the picker never opens with nothing to filter by. The user gets a toast instead.
     * Every other field goes through the normal superclass check.
     */
    @Override
    protected boolean onBeforeChooseValue(MetadataItem item) {
        boolean result = false;

        if (item.is(IDETAPU) && isEmpty(IDINWESTYCJI)) {
            getApp().toastShort("Najpierw wybierz projekt");
        } else {
            result = super.onBeforeChooseValue(item);
        }

        return result;
    }

    /**
     * Clears the stage only when the project id really changes. For example, going from 5 to 7
     * empties IDETAPU, while picking 5 again keeps it. This stops a stage of the old project from
     * staying attached to the new one. The superclass still decides whether the new value is
     * accepted.
     */
    @Override
    protected boolean onBeforeSetValue(MetadataItem item, Value newValue) {
        if (item.is(IDINWESTYCJI) && item.getValue().asInteger() != newValue.asInteger()) {
            setValueEmpty(IDETAPU);
        }

        return super.onBeforeSetValue(item, newValue);
    }

    /**
     * Used when a list is opened from this screen. Only the stage picker gets custom filters.
     * Every other table or list mode falls back to the superclass defaults.
     */
    @Override
    protected FilterValues onGetListFilterValues(int tableId, int activityListMode, String key, FilterValues defaultFilterValues, Intent intent, int requestCode) {
        if (tableId == Const.TableId.T_INWESTYCJAETAP && activityListMode == Const.ActivityListModes.CHOOSE) {
            // The default arc filter is removed before the project filter is added, so the stage
            // list is limited by project alone.
            defaultFilterValues.clear("arc");

            // The filter on idinwestycja carries the current project's id and its display text, so
            // the chooser lists only that project's stages.
            defaultFilterValues.getItems().add(new FilterValue("idinwestycja", 1,
                    Value.getValue(Integer.valueOf(getValueInteger(IDINWESTYCJI)), 2), getDisplayValue(IDINWESTYCJI), true, true));

            intent.putExtra("pl.solnelix.gonetdroid.REFRESH", true);
        } else {
            defaultFilterValues = super.onGetListFilterValues(tableId, activityListMode, key, defaultFilterValues, intent, requestCode);
        }

        return defaultFilterValues;
    }
}
