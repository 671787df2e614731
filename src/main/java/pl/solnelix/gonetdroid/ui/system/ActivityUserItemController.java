/*
 * Stores the print-out id and record ids that the user item screen sends with its validation and
 * save requests, on top of the base item controller's state. The constructor restores both from
 * savedInstanceState, and onSaveInstanceState writes them under the same keys, so they survive
 * activity recreation.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.app.Activity;
import android.os.Bundle;

import pl.solnelix.gonetdroid.ui.base.ActivityItemController;

public class ActivityUserItemController extends ActivityItemController {

    private int printOutId;
    private int[] recordsId;

    public ActivityUserItemController(Activity activity, Bundle savedInstanceState) {
        super(activity, savedInstanceState);
        if (savedInstanceState != null) {
            // If the key is absent, the field's current value of 0 is kept, while recordsId
            // becomes null.
            printOutId = savedInstanceState.getInt("pl.solnelix.gonetdroid.PRINTOUTID", printOutId);
            recordsId = savedInstanceState.getIntArray("pl.solnelix.gonetdroid.RECORDSID");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pl.solnelix.gonetdroid.PRINTOUTID", printOutId);
        outState.putIntArray("pl.solnelix.gonetdroid.RECORDSID", recordsId);
    }

    int getPrintOutId() {
        return printOutId;
    }

    void setPrintOutId(int printOutId) {
        this.printOutId = printOutId;
    }

    int[] getRecordsId() {
        return recordsId;
    }

    void setRecordsId(int[] recordsId) {
        this.recordsId = recordsId;
    }
}
