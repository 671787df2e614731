/*
 * Screen for print-out parameters that, once local validation completes, hands the item's data
 * back to its caller as a JSON string and closes.
 */
package pl.solnelix.gonetdroid.ui;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;

import pl.solnelix.gonetdroid.ui.base.ActivityItem;

public class ActivityPrintOutParams extends ActivityItem {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
        setTitle("Parametry wydruku");
    }	
    
    /**
     * Left empty, so this screen adds no system context actions.
     */
    @Override
	protected void onGetSystemContextActions()
    {
    }
    
    
    @Override
    protected void onValidateLocalComplete()
    {
		try {
			Intent i = this.getIntent();
			// The launching intent is reused, so its original extras go back along with the JSON
			// package.
			i.putExtra("pl.solnelix.gonetdroid.PACKAGE", itemController.getDataAsJSONObject(1,this).toString());
			setResult(android.app.Activity.RESULT_OK,i);
			finish();
		} catch (JSONException e) {
			processException(e,"W czasie pobierania danych wystąpił błąd");
		} 
    }
	
}
