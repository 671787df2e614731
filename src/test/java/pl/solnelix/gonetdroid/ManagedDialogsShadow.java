/*
 * Shows Robolectric's managed dialogs the way Android does, so that the app's dialogs get their
 * bundle. The shadow reads ShadowActivity's private dialogForId map and sets its lastShownDialogId
 * field by reflection. A dialog is created once for each id and kept in that map. Later calls for
 * the same id only prepare the cached dialog and show it again.
 */
package pl.solnelix.gonetdroid;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host fix for the tests: Robolectric's Activity.showDialog(int, Bundle) drops the bundle and calls
 * onCreateDialog(int); Android calls onCreateDialog(int, Bundle), the dialog's onCreate and onPrepareDialog(int, Dialog, Bundle),
 * which the app's managed dialogs implement.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {

	/**
	 * The real Activity being shadowed; the reflective calls go to it so that its own overrides
	 * run.
	 */
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		final Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
		ReflectionHelpers.setField(this, "lastShownDialogId", id);
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			// Reached only on the first show of an id. A null result returns false and caches
			// nothing, so the next call tries to create the dialog again.
			dialog = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
			if (dialog == null) {
				return false;
			}
			// Runs the new dialog's onCreate with no saved state before it is prepared, because
			// onPrepareDialog may touch views that onCreate builds.
			ReflectionHelpers.callInstanceMethod(Dialog.class, dialog, "dispatchOnCreate", ClassParameter.from(Bundle.class, null));
			dialogs.put(id, dialog);
		}
		// Runs on every show, with the args of this call, so a cached dialog still receives fresh
		// arguments.
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog", ClassParameter.from(int.class, id),
				ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
		dialog.show();
		return true;
	}
}
