/*
 * Shows a confirmation dialog for deleting one widget item passed as JSON by the action receiver,
 * and deletes it through deleteNow only when the user confirms. The activity finishes whenever the
 * dialog is dismissed, whether by confirm, cancel or back, and at once if the item is missing or
 * cannot be parsed.
 */
package pl.solnelix.gonetdroid.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;

import org.json.JSONObject;

import pl.solnelix.gonetdroid.R;

public class WidgetDeleteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final WidgetItem item;
        try {
            item = WidgetItem.fromJson(new JSONObject(getIntent().getStringExtra(
                    WidgetActionReceiver.EXTRA_ITEM)));
        } catch (Exception ignored) {
            finish();
            return;
        }
        // The dialog theme follows the system night mode, so it matches dark or light
        // surroundings.
        boolean night = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        StringBuilder text = new StringBuilder();
        // The message is the sender, then the subject unless discreet mode is on, then a blank
        // line and the irreversibility warning; an empty sender or subject is left out.
        if (item.from != null && item.from.length() > 0) text.append(item.from).append('\n');
        if (!WidgetPrefs.discreet(this) && item.subject != null && item.subject.length() > 0) {
            text.append(item.subject).append('\n');
        }
        text.append('\n').append(getString(R.string.widget_delete_irreversible));
        new AlertDialog.Builder(this, night ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle(R.string.widget_delete_question)
                .setMessage(text.toString())
                .setNegativeButton(R.string.widget_cancel, null)
                .setPositiveButton(R.string.widget_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WidgetActionReceiver.deleteNow(WidgetDeleteActivity.this, item);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
