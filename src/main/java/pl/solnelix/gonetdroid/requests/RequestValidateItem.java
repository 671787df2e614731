/*
 * Sends item data for validation under the method name "validateItem" and parses the answer as
 * ResponseValidateItem. Parameters come from RequestItem using the inherited data field. Only the
 * method name, wait text, error text and response class are defined here.
 */
package pl.solnelix.gonetdroid.requests;

import java.util.ArrayList;

import pl.solnelix.gonetdroid.entities.ItemData;
import pl.solnelix.gonetdroid.responses.ResponseValidateItem;

public class RequestValidateItem extends RequestItem {
	private static final String METHOD = "validateItem";
	private static final String MESSAGE = "Walidacja danych ...";
	private static final String ERRORMESSAGE = "walidacji danych";

	/**
	 * Leaves data at whatever RequestItem sets by default.
	 */
	public RequestValidateItem() {
		super();
	}

	public RequestValidateItem(final ArrayList<ItemData> data) {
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
	public Class getResponseClass() {
		return ResponseValidateItem.class;
	}

	@Override
	public String getErrorMessage() {
		return ERRORMESSAGE;
	}

}
