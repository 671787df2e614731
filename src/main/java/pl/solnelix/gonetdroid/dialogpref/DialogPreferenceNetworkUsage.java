/*
 * Shows a read-only dialog of the app's network traffic counters and the moment they are counted
 * from, read from the application object each time the view is bound. Any view missing from the
 * layout is skipped.
 */
package pl.solnelix.gonetdroid.dialogpref;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import pl.solnelix.gonetdroid.R;
import pl.solnelix.gonetdroid.Utils;

public class DialogPreferenceNetworkUsage extends DialogPreference {

	public DialogPreferenceNetworkUsage(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        setDialogLayoutResource(R.layout.preference_network);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Only the positive button remains, as the dialog just reports figures.
		builder.setNegativeButton(null, null);

		super.onPrepareDialogBuilder(builder);
	}

	@Override
	protected void onBindDialogView(View view) {
		
		TextView txvStart = (TextView) view.findViewById(R.id.txvStart);
		// The start value is read as epoch milliseconds and printed to the minute, year first.
		if (txvStart != null) txvStart.setText(Utils.formatDateTime(new Date(Utils.getApp().getStart()), "yyyy.MM.dd HH:mm"));

		TextView txvTotalSend = (TextView) view.findViewById(R.id.txvTotalSend);
		if (txvTotalSend != null) txvTotalSend.setText(Utils.formatSize(Utils.getApp().getTotalTxBytes()));

		TextView txvTotalReceived = (TextView) view.findViewById(R.id.txvTotalReceived);
		if (txvTotalReceived != null) txvTotalReceived.setText(Utils.formatSize(Utils.getApp().getTotalRxBytes()));
		
		// The overall figure comes straight from the application's own total and is not added up
		// here from the two values above.
		TextView txvTotal = (TextView) view.findViewById(R.id.txvTotal);
		if (txvTotal != null) txvTotal.setText(Utils.formatSize(Utils.getApp().getTotalBytes()));

		super.onBindDialogView(view);
	}

}
