/*
 * Streams the "updateItems" call: the parent writes the item data, and this class then adds a
 * numeric mode field. The mode selects between the two constants, 0 for everything-must-be-OK and
 * 1 for try-update. A request built without arguments sends mode 0.
 */
package pl.solnelix.gonetdroid.requests;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;

import pl.solnelix.gonetdroid.entities.ItemData;
import pl.solnelix.gonetdroid.responses.ResponseUpdateItems;

public class RequestUpdateItems extends RequestItem {
	private static final String METHOD = "updateItems";
	private static final String MESSAGE = "Przetwarzanie danych ...";
	private static final String ERRORMESSAGE = "przetwarzania danych";
	private static final String MODE = "mode";


	public static final int MODE_EVERYTHING_MUST_BE_OK = 0;
    public static final int MODE_TRY_UPDATE = 1;

	/**
	 * Defaults to 0, which the no-argument constructor keeps.
	 */
	protected int mode = RequestUpdateItems.MODE_EVERYTHING_MUST_BE_OK;

	public RequestUpdateItems() {
		super();
	}

	/**
	 * mode is not checked, so any int passed in is sent as it is.
	 */
	public RequestUpdateItems(final ArrayList<ItemData> data, int mode) {
		super();
		this.data = data;
		this.mode = mode;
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

	@Override
	protected void onGetParamsStream(JsonGenerator jsonGenerator) throws JsonGenerationException, IOException {
		// The parent writes its fields first, so "mode" comes after the item data in the same
		// object.
		super.onGetParamsStream(jsonGenerator);
		jsonGenerator.writeNumberField(RequestUpdateItems.MODE, mode);
	}

	@Override
	public Class getResponseClass() {
		return ResponseUpdateItems.class;
	}

}
