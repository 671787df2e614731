/*
 * Shows a read-only dialog with the Java runtime's memory figures for this process, inflated from
 * its own layout and filled each time the dialog view is bound.
 */
package pl.solnelix.gonetdroid.dialogpref;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;

public class DialogPreferenceMemoryUsage extends DialogPreference {

	public DialogPreferenceMemoryUsage(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        setDialogLayoutResource(R.layout.preference_memory);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Clearing the negative button leaves only the positive one, since nothing here is chosen
		// or saved.
		builder.setNegativeButton(null, null);

		super.onPrepareDialogBuilder(builder);
	}

	@Override
	protected void onBindDialogView(View view) {

		TextView txvMax = (TextView) view.findViewById(R.id.txvMax);
		if (txvMax != null)	txvMax.setText(Utils.formatSize(Runtime.getRuntime().maxMemory()));
		
		TextView txvTotal = (TextView) view.findViewById(R.id.txvTotal);
		if (txvTotal != null) txvTotal.setText(Utils.formatSize(Runtime.getRuntime().totalMemory()));
		
		// Used memory is the heap already reserved minus its free part: for example, 64 MB total
		// and 24 MB free shows 40 MB.
		TextView txvUsed = (TextView) view.findViewById(R.id.txvUsed);
		if (txvUsed != null) txvUsed.setText(Utils.formatSize(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));

		super.onBindDialogView(view);
	}

}
