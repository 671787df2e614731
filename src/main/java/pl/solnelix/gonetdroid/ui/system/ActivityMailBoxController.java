/*
 * List controller that loads mail items page by page. The refreshing flag lets only one
 * RequestGetMailItems run at a time. The flag is cleared when that request's response arrives.
 * Each fetchMore raises the record count by the default page size and reloads.
 */
package pl.solnelix.gonetdroid.ui.system;

import android.app.Activity;
import android.os.Bundle;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.requests.RequestGetMailItems;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.ui.base.ActivityListController;

public class ActivityMailBoxController extends ActivityListController {

	public ActivityMailBoxController(Activity activity, Bundle savedInstanceState) {
		super(activity, savedInstanceState);
	}

	/**
	 * The refreshing guard drops calls made while a load is still running. The selection is
	 * cleared first, so no items stay selected from the previous result.
	 */
	public void refresh(boolean resetFromRec) {
		if (!refreshing) {
			refreshing = true;

			unselectAll();

			executeRequest(new RequestGetMailItems(getMappingId(), getCondition(), getFromRec(), getRecCount(), getSortOrder(), resetFromRec, getGroupBy()).setCancellable(true));
		}
	}

	/**
	 * Grows the window instead of fetching the next page alone. With a default of 25, the first
	 * call asks for 50 records and the second for 75, without resetting the starting record.
	 */
	public void fetchMore() {
		if (refreshing) return;
		recCount += defRecCount;
		refresh(false);
	}

	@Override
	protected void onHandleResponse(Response response) {
		super.onHandleResponse(response);

		if (response.getRequest() instanceof RequestGetMailItems) {
			refreshing = false;
		}
	}

	/**
	 * Reads the page size from the preference string. If parsing throws, for example on
	 * non-numeric text, both counts fall back to Const.Default.MAIL_COUNT. defRecCount is kept
	 * equal to the starting value so fetchMore grows by it.
	 */
	@Override
	protected void readPref() {
		try {
			recCount = Integer.parseInt (Utils.getApp().getPref().getString("pref_korespondencja_default_mail_count", Const.Default.MAIL_COUNT_STRING));
			defRecCount = recCount;
		} catch (Exception e) {
			recCount = Const.Default.MAIL_COUNT;
			defRecCount = recCount;
		}
	}
}
