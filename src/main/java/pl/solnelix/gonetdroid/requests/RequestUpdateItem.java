/*
 * Sends item data under the method name "updateItem". The data is written by RequestItem, and the
 * response class is not overridden here, so it comes from that parent.
 */
package pl.solnelix.gonetdroid.requests;

import java.util.ArrayList;

import pl.solnelix.gonetdroid.entities.ItemData;

public class RequestUpdateItem extends RequestItem {
	private static final String METHOD = "updateItem";
	private static final String MESSAGE = "Zapisywanie danych ...";
	private static final String ERRORMESSAGE = "zapisywania danych";

	/**
	 * Leaves data at whatever RequestItem sets by default.
	 */
	public RequestUpdateItem() {
		super();
	}

	public RequestUpdateItem(final ArrayList<ItemData> data) {
		super();
		// Sets the data field inherited from RequestItem.
		this.data = data;
	}

	@Override
	public String getMethodName() {
		return METHOD;
	}

	@Override
	public String getWaitMessage() {
		return MESSAGE;
	}

	@Override
	public String getErrorMessage() {
		return ERRORMESSAGE;
	}

}
