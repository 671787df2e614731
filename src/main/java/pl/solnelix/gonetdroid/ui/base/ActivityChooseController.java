/*
 * Holds the parameters of a choose screen: target field, dictionary name, refresh permission, and
 * source table and record ids. It carries them through activity recreation. The constructor
 * restores them from saved state when a bundle exists, and onSaveInstanceState writes them under
 * the same keys. ActivityChoose sets them from its intent through the setters and reads them when
 * it builds a refresh request or a result intent.
 */
package pl.solnelix.gonetdroid.ui.base;

import android.app.Activity;
import android.os.Bundle;

public class ActivityChooseController extends BaseActivityController {
    private String field;
    private String dictionary;
    /**
     * Starts false, so ActivityChoose offers no refresh action unless the flag is set.
     */
    private boolean allowRefresh = false;
    private int sourceRecordId;
    private int sourceTableId;

    public ActivityChooseController(Activity activity, Bundle savedInstanceState) {
        super(activity, savedInstanceState);
        // The bundle is null on a fresh start; the fields then keep their defaults of null, false
        // and 0.
        if (savedInstanceState != null) {
            field = savedInstanceState.getString("pl.solnelix.gonetdroid.FIELD");
            dictionary = savedInstanceState.getString("pl.solnelix.gonetdroid.DICTIONARY");
            allowRefresh = savedInstanceState.getBoolean("pl.solnelix.gonetdroid.ALLOWREFRESH");
            // Bundle.getInt returns 0 for a missing key, so absent ids come back as 0 rather than
            // -1.
            sourceRecordId = savedInstanceState.getInt("pl.solnelix.gonetdroid.SOURCERECORDID");
            sourceTableId = savedInstanceState.getInt("pl.solnelix.gonetdroid.SOURCETABLEID");
        }
    }

    public int getSourceRecordId() {
        return sourceRecordId;
    }

    public void setSourceRecordId(int sourceRecordId) {
        this.sourceRecordId = sourceRecordId;
    }

    public int getSourceTableId() {
        return sourceTableId;
    }

    public void setSourceTableId(int sourceTableId) {
        this.sourceTableId = sourceTableId;
    }

    public boolean getAllowRefresh() {
        return allowRefresh;
    }

    public void setAllowRefresh(boolean allowRefresh) {
        this.allowRefresh = allowRefresh;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones the constructor reads, or restored values are lost.
        outState.putString("pl.solnelix.gonetdroid.FIELD", field);
        outState.putString("pl.solnelix.gonetdroid.DICTIONARY", dictionary);
        outState.putBoolean("pl.solnelix.gonetdroid.ALLOWREFRESH", allowRefresh);
        outState.putInt("pl.solnelix.gonetdroid.SOURCERECORDID", sourceRecordId);
        outState.putInt("pl.solnelix.gonetdroid.SOURCETABLEID", sourceTableId);
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getDictionary() {
        return dictionary;
    }

    public void setDictionary(String dictionary) {
        this.dictionary = dictionary;
    }

}
