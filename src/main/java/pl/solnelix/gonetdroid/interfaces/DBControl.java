/*
 * Contract for a keyed control that wraps an Android View, accepts a Value, shows titled errors
 * and can be enabled or disabled.
 */
package pl.solnelix.gonetdroid.interfaces;

import android.view.View;

import pl.solnelix.gonetdroid.entities.Value;

public interface DBControl {
	String getKey();
	
	View getView();
	
	void setValue(Value value, String params);
	
	void showError(String title, String message);

	void setEnabled(boolean enabled);
}
