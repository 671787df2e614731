package pl.solnelix.gonetdroid.requests;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;

import pl.solnelix.gonetdroid.entities.ItemData;
import pl.solnelix.gonetdroid.responses.ResponseValidateUserItem;

/**
 * Wywołanie metody walidacji danych użytkownika na serwerze
 */
public class RequestValidateUserItem extends RequestItem {

	/**
	 * Method name returned by getMethodName for this request.
	 */
	private static final String METHOD = "validateUserItem";

	private static final String PRINTOUTID = "printOutId",
			TABLEID = "tableId", RECORDSID = "recordsId",
			ACTIONID = "actionId";

	private final static String MESSAGE = "Walidacja danych ...",
			ERRORMESSAGE = "walidacji danych";

	/** Identyfikator wydruku, z którego wywołujemy */
	private final int printOutId;

	/** Identyfikator tabeli */
	private final int tableId;

	/** Identyfikator rekordu lub rekordów dokumentu */
	private final int[] recordsId;

	/** Identyfikator aktywności z której wywołujemy */
	private final int actionId;

	/**
	 * Konstruktor domyślny
	 */
	public RequestValidateUserItem() {
		// The default constructor sends printOutId, tableId and actionId as -1 and leaves
		// recordsId out, because onGetParamsStream always writes the three numbers but skips a
		// null array.
		super();
		this.printOutId = -1;
		this.tableId = -1;
		this.recordsId = null;
		this.actionId = -1;
	}

	/**
	 * Konstruktor główny 
	 * @param items obiekty
	 * @param printOutId identyfikator wydruku, z którego wywołujemy
	 * @param tableId identyfikator tabeli 
	 * @param recordsId identyfikator rekordu lub rekordów
	 * @param actionId identyfikator aktywności
	 */
	public RequestValidateUserItem(ArrayList<ItemData> items,
			int printOutId, int tableId, int[] recordsId, int actionId) {
		super();
		// The list and the array are stored as given, not copied, so later changes by the caller
		// show up in what is sent.
		this.data = items;
		this.printOutId = printOutId;
		this.tableId = tableId;
		this.recordsId = recordsId;
		this.actionId = actionId;
	}

	/**
	 * Dodaj parametry.
	 * @param jsonGenerator JsonGenerator
	 * @throws JsonGenerationException
	 * @throws IOException
	 */
	protected void onGetParamsStream(JsonGenerator jsonGenerator)
			throws JsonGenerationException,
			IOException {

		// Dodaj printOutId
		jsonGenerator.writeNumberField(PRINTOUTID, printOutId);

		// Dodaj tableId
		jsonGenerator.writeNumberField(TABLEID, tableId);

		// Dodaj actionId
		jsonGenerator.writeNumberField(ACTIONID, actionId);

		// Dodaj recordsId
		if (recordsId != null && recordsId.length > 0) {
			// recordsId is written only when it has elements, so null and an empty array both
			// leave the field out instead of sending []. For example, {5, 7} is written as
			// "recordsId":[5,7].
			jsonGenerator.writeFieldName(RECORDSID);
			jsonGenerator.writeStartArray();
			for (int id : recordsId) {
				jsonGenerator.writeNumber(id);
			}
			jsonGenerator.writeEndArray();
		}

		// Parent parameters are written after this request's own fields, into the same JSON
		// object.
		super.onGetParamsStream(jsonGenerator);
	}

	/* === GETTERS ========================================================== */

	public String getMethodName() {
		return METHOD;
	}

	public String getWaitMessage() {
		return MESSAGE;
	}

	public Class getResponseClass() {
		return ResponseValidateUserItem.class;
	}

	public String getErrorMessage() {
		return ERRORMESSAGE;
	}

}
