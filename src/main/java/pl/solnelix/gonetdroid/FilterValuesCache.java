/*
 * Stores and retrieves per-action filter values as JSON arrays. Writes turn the array into text
 * and reads parse it back, with FiltersSQLHelper's shared instance doing the storage.
 */
package pl.solnelix.gonetdroid;

import org.json.JSONArray;
import org.json.JSONException;

public class FilterValuesCache {
	public static JSONArray get(int actionId) {
		JSONArray result = null;
		// A zero or negative id skips the database and returns null, as does stored text that is
		// missing, empty or not a valid JSON array.
		if (actionId > 0) {
			FiltersSQLHelper instance = FiltersSQLHelper.getInstance();
			String strFilter = instance.readFilterValues(actionId);
			if (!Utils.isEmpty(strFilter))
				try {
					result = new JSONArray(strFilter);
				} catch (JSONException e) {
					result = null;
					Log.logError(null, "W czasie pobierania danych filtra wystąpił błąd: \"" + e.getMessage() + "\"");
				}
		}
		return result;
	}

	public static void put(int actionId, JSONArray filterValues) {
		FiltersSQLHelper instance = FiltersSQLHelper.getInstance();
		// filterValues must be non-null, since its JSON text is what gets stored.
		String strFilter = filterValues.toString();
		instance.writeFilterValues(actionId, strFilter);
	}

	public static void clear(int actionId) {
		FiltersSQLHelper instance = FiltersSQLHelper.getInstance();
		instance.clear(actionId);
	}
}
