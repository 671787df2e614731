/*
 * Streams the "saveUserItem" call that saves item data together with a print-out, a table, an
 * action and optional record ids. onGetParamsStream writes this class's numeric fields first and
 * then hands the generator to RequestItem, which writes the inherited data. The other overrides
 * give the wait text, the error text and the response class.
 */
package pl.solnelix.gonetdroid.requests;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;

import pl.solnelix.gonetdroid.entities.ItemData;
import pl.solnelix.gonetdroid.responses.ResponseSaveUserItem;

public class RequestSaveUserItem extends RequestItem {
	private static final String METHOD = "saveUserItem";
	private static final String MESSAGE = "Zapisywanie danych ...";
	private static final String ERRORMESSAGE = "zapisywania danych";
	private static final String PRINTOUTID = "printOutId";
	private static final String TABLEID = "tableId";
	private static final String ACTIONID = "actionId";
	private static final String RECORDSID = "recordsId";

	private final int printOutId;
	private final int tableId;
	/**
	 * May be null or empty; in both cases the recordsId field is left out of the request.
	 */
	private final int[] recordsId;
	private final int actionId;

	public RequestSaveUserItem(final ArrayList<ItemData> data, final int printOutId, final int tableId, final int[] recordsId, final int actionId) {
		super();
		// data is the protected field inherited from RequestItem, which the parent's stream writer
		// uses.
		this.data = data;
		this.printOutId = printOutId;
		this.tableId = tableId;
		this.recordsId = recordsId;
		this.actionId = actionId;
	}

	@Override
	protected void onGetParamsStream(final JsonGenerator jsonGenerator) throws JsonGenerationException, IOException {
		// These three numeric fields are always written, in this order, before anything the parent
		// writes.
		jsonGenerator.writeNumberField(PRINTOUTID, printOutId);
		jsonGenerator.writeNumberField(TABLEID, tableId);
		jsonGenerator.writeNumberField(ACTIONID, actionId);
		// Records {3, 8} give "recordsId":[3,8]; null or zero-length writes no key at all rather
		// than an empty array.
		if (recordsId != null && recordsId.length > 0) {
			jsonGenerator.writeFieldName(RECORDSID);
			jsonGenerator.writeStartArray();
			for (final int id : recordsId) {
				jsonGenerator.writeNumber(id);
			}
			jsonGenerator.writeEndArray();
		}

		// Called last so that the parent's fields follow this class's fields in the same JSON
		// object.
		super.onGetParamsStream(jsonGenerator);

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
	public Class getResponseClass() {
		return ResponseSaveUserItem.class;
	}

}
