/*
 * Lists printouts and runs the chosen one for the source record whose id comes from the launching
 * intent, or -1 if absent. A tap opens it; a long press offers open, save, send or share.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.content.DialogInterface;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.entities.ParcelableOnClickListener;
import pl.solnelix.gonetdroid.ui.base.ActivityList;

/**
 * Wydruki
 */
public class ActivityWydruki extends ActivityList {

	public static final String IDTABELI = "idtabeli";

	@Override
	protected void onItemClick(int id) {
		executePrintOut(id, new int[] { getIntent().getIntExtra("pl.solnelix.gonetdroid.SOURCERECORDID", -1) }, Const.Tasks.PRINTOUT_OPEN);
	}

	@Override
	protected void onItemLongClick(int id) {
		// The label order must match the switch cases below, because the chosen index picks the
		// printout task.
		final String[] arr = new String[] { "Otwórz", "Zapisz", "Wyślij", "Udostępnij" };
		executeDialog(12, getDialogInputChooseArgs("Wybierz akcję", arr, -1, new ParcelableOnClickListener() {
			@Override
			public void onSetValue(DialogInterface dialog, Object value, int which) {
				switch (which) {
					case 0:
						// Index 0 reuses the tap handler, so opening behaves the same from both
						// gestures.
						onItemClick(id);
						break;

					case 1:
						executePrintOut(id, new int[] { getIntent().getIntExtra("pl.solnelix.gonetdroid.SOURCERECORDID", -1) }, Const.Tasks.PRINTOUT_SAVE);
						break;

					case 2:
						executePrintOut(id, new int[] { getIntent().getIntExtra("pl.solnelix.gonetdroid.SOURCERECORDID", -1) }, Const.Tasks.PRINTOUT_SEND);
						break;

					case 3:
						executePrintOut(id, new int[] { getIntent().getIntExtra("pl.solnelix.gonetdroid.SOURCERECORDID", -1) }, Const.Tasks.PRINTOUT_SHARE);
						break;
				}
			}
		}));
	}

}
