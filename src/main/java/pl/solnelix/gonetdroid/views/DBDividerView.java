/*
 * Draws a light-grey horizontal line that separates other DBControl views. It keeps its key but
 * ignores values and errors.
 */
package pl.solnelix.gonetdroid.views;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.interfaces.DBControl;
import pl.solnelix.gonetdroid.interfaces.DBParent;

public class DBDividerView extends View implements DBControl {
	protected DBParent parent;
	protected String key;
	protected boolean enabled;

	public DBDividerView(DBParent parent, String key) {
		super(parent.getContext());
		
		this.parent = parent;
		this.key = key;
		
		setBackgroundColor(Color.LTGRAY);

		// The line is full width and 4 pixels tall, with 16-pixel margins above and below; the
		// params that DBControlFactory assigns later replace these.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.app.ActionBar.LayoutParams.MATCH_PARENT, 4);
		params.setMargins(0, 16, 0, 16);
		setLayoutParams(params);
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public View getView() {
		return this;
	}

	/**
	 * A divider holds no data, so incoming values are discarded.
	 */
	@Override
	public void setValue(Value val, String textRepresentation) {
	}

	/**
	 * There is no field to flag, so errors are not shown.
	 */
	@Override
	public void showError(String errorMessage, String toastMessage) {
	}

}
