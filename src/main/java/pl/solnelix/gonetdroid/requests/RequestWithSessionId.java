package pl.solnelix.gonetdroid.requests;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;

/**
 * Request, który zawiera parametr SESSIONID
 */
public abstract class RequestWithSessionId extends Request {

	/** Stała dla generowania JSON */
	private static final String SESSIONID = "sessionId";

	/**
	 * Zwróć obiekt JSON z parametrami
	 * 
	 * @return Obiekt JSON
	 * @throws JSONException
	 */
	protected JSONObject getParams() throws JSONException {

		// Without an app instance the id stays -1.
		int SessionId = -1;
		if (Utils.getApp() != null) {
			SessionId = Utils.getApp().getSession().getId();
		}

		// getParams always puts sessionId, even -1, unlike getParamsStream, which leaves out ids
		// that are not positive.
		return super.getParams().put(SESSIONID, SessionId);
	}

	/**
	 * Zapisz parametry do strumienia JSON
	 * 
	 * @param jsonGenerator Strumień
	 * @throws JsonGenerationException
	 * @throws IOException
	 */
	protected void getParamsStream(JsonGenerator jsonGenerator)
			throws JsonGenerationException,
			IOException {

		// Dodaj parametry z rodzica
		super.getParamsStream(jsonGenerator);

		int SessionId = -1;
		if (Utils.getApp() != null) {
			SessionId = Utils.getApp().getSession().getId();
		}

		// Ids of 0 or -1 are left out of the stream entirely.
		if (SessionId > 0) {
			jsonGenerator.writeNumberField(SESSIONID, SessionId);
		}
	}
}
