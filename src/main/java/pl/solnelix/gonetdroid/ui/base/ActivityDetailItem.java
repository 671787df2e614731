/*
 * Lets an item screen hand edited values back to its caller instead of saving them. Once local
 * validation completes, returnData packs each metadata item's key and value into a ValueMap and
 * returns it with the record id, field and table id as RESULT_OK, then finishes. Edit and extra
 * actions are switched off.
 */
package pl.solnelix.gonetdroid.ui.base;

import android.app.Activity;
import android.content.Intent;

import pl.solnelix.gonetdroid.entities.MetadataItem;
import pl.solnelix.gonetdroid.entities.ValueMap;

public class ActivityDetailItem extends ActivityItem {

    @Override
    protected void onValidateLocalComplete() {
        returnData();
    }

    protected void returnData() {
        Intent intent = new Intent();
        // The ValueMap's capacity is set to the number of metadata items it is about to receive.
        ValueMap values = new ValueMap(itemController.getMetadataItems().getItems().size());
        for (MetadataItem item : itemController.getMetadataItems().getItems()) {
            values.add(item.getKey(), item.getValue());
        }
        intent.putExtra("pl.solnelix.gonetdroid.VALUES", values);
        intent.putExtra("pl.solnelix.gonetdroid.RECORDID", getRecordId());
        intent.putExtra("pl.solnelix.gonetdroid.FIELD", itemController.getField());
        intent.putExtra("pl.solnelix.gonetdroid.TABLEID", getTableId());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected boolean hasEditAction() {
        return false;
    }

    @Override
    protected boolean hasExtraActions() {
        return false;
    }

    @Override
    protected void onGetSystemContextActions() {
        // nie dodajemy żadnych akcji systemu
    }
}
