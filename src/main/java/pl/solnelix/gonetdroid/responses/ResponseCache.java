package pl.solnelix.gonetdroid.responses;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.DataSet;
import pl.solnelix.gonetdroid.entities.LookupItem;
import pl.solnelix.gonetdroid.entities.Value;
import pl.solnelix.gonetdroid.entities.Values;
import pl.solnelix.gonetdroid.requests.Request;
import pl.solnelix.gonetdroid.requests.RequestGetLookup;
import pl.solnelix.gonetdroid.requests.RequestGetLookupItems;

/** Klasa pomocnicza odpowiedzi cache */
public class ResponseCache {

	// Cache ======================================

	/**
	 * Przechowuj odpowiedzi cache
	 */
	private static HashMap<String, String> responseCache;

	/**
	 * Podręczny cache dla pozycji słowników
	 */
	private static HashMap<String, List<LookupItem>> lookupCache;

	/**
	 * Podręczny cache dla pozycji typu ID => VALUE
	 */
	private static HashMap<String, HashMap<Integer, String>> lookupItemsCache;

	// ======================= METHODS ==============================

	/**
	 * Wyczyść wybrane podręczne źródło z pamięci
	 * 
	 * @param dictionary Słownik
	 */
	public synchronized static void flushDictionary(String dictionary) {

		// Wyczyść cache
		if (lookupCache != null) {
			// All three private maps are touched only in static synchronized methods, so every
			// access holds the class lock. This method drops only the lookup caches of one
			// dictionary, not the general cache.
			lookupCache.remove(dictionary);
		}

		// Wyczyść cache pozycji
		if (lookupItemsCache != null) {
			lookupItemsCache.remove(dictionary);
		}
	}

	/**
	 * Zwróć obiekt Response z cache
	 * 
	 * @param request Obiekt zapytania
	 * @return Obiekt Response lub null
	 */
	public synchronized static Response getResponse(Request request) {

		Response result = null;

		// Requests that are not cacheable always miss.
		if (!request.isCacheable()) {

			result = null;

		} else if (request instanceof RequestGetLookup) {

			// Nie istnieje cache
			if (lookupCache == null) {
				// A null map means nothing has been stored yet. putResponse creates the maps
				// lazily.
				return null;
			}

			RequestGetLookup rq = (RequestGetLookup) request;

			// Spróbuj pobrać listę danych
			List<LookupItem> lookup = lookupCache.get(rq.getDictionary());

			// Nie znaleziono
			if (lookup == null) {

				result = null;

			} else {

				// Stwórz nową odpowiedź
				result = Response.getResponse(request);

				// The cached list is used only if the created response is a ResponseGetLookup.
				// Otherwise, for example a ResponseError, it counts as a miss.
				if (result instanceof ResponseGetLookup) {

					// Przypisz do odpowiedzi
					ResponseGetLookup rp = (ResponseGetLookup) result;

					// Ustaw dane
					rp.setData(lookup);

					// Informuj
					Log.logJSON(null, "getResponseCached(" + rq.getDictionary() + ")");

				} else {
					result = null;
				}
			}

		} else if (request instanceof RequestGetLookupItems) {

			// Nie istnieje cache lookup lub cache items
			if (lookupCache == null && lookupItemsCache == null) {
				// Goes on if either lookup cache exists, since both are searched.
				return null;
			}

			RequestGetLookupItems rq = (RequestGetLookupItems) request;

			// Liczba poszukiwanych pozycji
			int length = rq.getValues().length();

			// Czy trzeba wysłać requesta
			boolean requestNeed = false;

			// Dla wszystkich wartości
			for (int i = 0; i < length; i++) {

				try {

					// Values that are found are written into the request's own JSON objects, so
					// they stay filled in even when the request still has to be sent.
					JSONObject object = rq.getValues().getJSONObject(i);

					// Nazwa słownika
					String dictionary = object.getString("dictionary");

					// ID we Lookup
					int id = object.getInt("id");

					// Wartość
					String value = null;

					// Posprawdzaj w cache itemsCache
					if (lookupItemsCache != null) {

						HashMap<Integer, String> lookupItems = lookupItemsCache
								.get(dictionary);

						if (lookupItems != null) {
							// The id-to-value cache is checked first. The full dictionary list is
							// then searched linearly.
							value = lookupItems.get(id);
						}

					}

					// Jeśli nie znaleziono, to zapytaj LookupCache
					if (value == null && lookupCache != null) {

						// Lista wartości istniejąca w cache
						List<LookupItem> lookup = lookupCache.get(dictionary);

						if (lookup != null) {

							for (LookupItem item : lookup) {

								if (item.getId() == id) {
									value = item.getValue();
									break;
								}
							}
						}

					}

					if (value != null) {
						object.put("value", value);
					}
					// Jesli nie znaleziono to trzeba wysłać requesta
					else {
						requestNeed = true;
					}

				} catch (JSONException e) {
					// Entries without a dictionary or id are skipped and do not force a request.
					continue;
				}
			}

			// One missing value sends the whole request. Partial cache responses are never built.
			if (requestNeed) {
				return null;
			}

			// Stwórz nową odpowiedź
			result = Response.getResponse(request);

			// Pola DataSet
			String fields[] = {
					"dictionary",
					"id",
					"value"
			};

			// Zawartość
			DataSet data = new DataSet(fields, new int[] {
					1,
					2,
					1
			});

			// Entries skipped above have no "value", so getString throws and they are left out of
			// the DataSet.
			for (int i = 0; i < length; i++) {

				try {

					JSONObject object = rq.getValues().getJSONObject(i);

					// Nazwa słownika
					String dictionary = object.getString("dictionary");

					// ID we Lookup
					int id = object.getInt("id");

					// Wartość
					String value = object.getString("value");

					// The second argument repeats the number given to the DataSet for the same
					// column.
					Values values = new Values();
					values.add(Value.getValue(dictionary, 1));
					values.add(Value.getValue(id, 2));
					values.add(Value.getValue(value, 1));
					data.add(values);

				} catch (JSONException e) {
					continue;
				}
			}

			// Przypisz do odpowiedzi
			ResponseGetLookupItems rp = (ResponseGetLookupItems) result;

			// Przypisz dane
			rp.setDataSet(data);

			// Informuj
			Log.logJSON(null, "getResponseCached(" + length + ")");

		}

		// Cache ogólny
		else {

			// Nie istnieje cache
			if (responseCache == null) {
				return null;
			}

			// Klucz cache zapytania
			String requestString = request.toCacheString();
			// Requests without a cache key are never cached.
			if (requestString == null) {
				return null;
			}

			String json = responseCache.get(requestString);
			// A stored empty JSON counts as a miss.
			if (Utils.isEmpty(json)) {

				result = null;

			} else {

				// Informuj
				Log.logJSON(null, "getResponseCached(" + requestString + ")");

				// Załaduj dane
				result = Response.getResponse(request);
				// The cached text is parsed again on every hit, so each call gets a new Response.
				result.loadJson(json);
			}

		}

		return result;

	}

	/**
	 * Zapisz obiekt w cache
	 * 
	 * @param response Obiekt Response
	 * @param json JSON
	 */
	@SuppressLint("UseSparseArrays")
	public synchronized static void putResponse(Response response, String json) {

		// Only successful responses from cacheable requests with non-empty JSON are stored.
		if (response == null) {
			return;
		} else if (!response.isOK()) {
			return;
		} else if (Utils.isEmpty(json)) {
			return;
		} else if (!response.getRequest().isCacheable()) {
			return;
		} else if (response.getRequest() instanceof RequestGetLookup) {

			// Nie istnieje
			if (lookupCache == null) {
				// For dictionaries the parsed list is stored and the JSON text is not used.
				lookupCache = new HashMap<String, List<LookupItem>>();
			}

			// Lista do CATALOG dla zapytania
			RequestGetLookup rq = (RequestGetLookup) response.getRequest();

			// Pobież odpowiedź
			ResponseGetLookup rp = (ResponseGetLookup) response;

			// Zapisz listę w Catalog
			lookupCache.put(rq.getDictionary(), rp.getData());

		}

		// Pojedyncze pozycje LookupItems
		else if (response.getRequest() instanceof RequestGetLookupItems) {

			// Nie istnieje
			if (lookupItemsCache == null) {
				lookupItemsCache = new HashMap<String, HashMap<Integer, String>>();
			}

			// Przekaż pozycje z odpowiedzi
			DataSet data = ((ResponseGetLookupItems) response).getDataSet();

			// Przewiń na początek
			data.first();

			// Walking the rows moves the response's DataSet cursor, which ends at eof.
			while (!data.eof()) {

				// Pobież wartości na pozycji
				String dictionary = data.getValue("dictionary").asString();

				// ID
				int id = data.getValue("id").asInteger();

				// Wartość
				String value = data.getValue("value").asString();

				// Dictionary
				HashMap<Integer, String> lookupDictionary = lookupItemsCache
						.get(dictionary);

				// Nie istnieje, to dodaj
				if (lookupDictionary == null) {

					// Stwórz
					lookupDictionary = new HashMap<Integer, String>();

					// Dodaj
					lookupDictionary.put(id, value);
					// A later row with the same dictionary and id overwrites the earlier value.
					lookupItemsCache.put(dictionary, lookupDictionary);

				} else {

					// Dodaj
					lookupDictionary.put(id, value);
				}

				// Przejdź na następną pozycję
				data.next();
			}

		}

		// Cache ogólny
		else {

			// Nie istnieje
			if (responseCache == null) {
				responseCache = new HashMap<String, String>();
			}

			String requestString = response.getRequest().toCacheString();
			if (requestString != null) {
				// A repeated cache key replaces the older JSON.
				responseCache.put(requestString, json);
			}

		}

	}

	/**
	 * WyczyśćCache ogólny
	 */
	public synchronized static void clearResponse() {

		if (responseCache != null) {
			responseCache.clear();
		}
	}

	/**
	 * WyczyśćCache słownika
	 */
	public synchronized static void clearLookup() {

		if (lookupCache != null) {
			lookupCache.clear();
		}
	}

	/**
	 * WyczyśćCache pozycji słownika
	 */
	public synchronized static void clearLookupItems() {

		if (lookupItemsCache != null) {
			lookupItemsCache.clear();
		}
	}

	/**
	 * Wyczyść pamięć cache
	 */
	public synchronized static void clear() {

		// The maps are emptied but stay allocated.
		clearLookup();
		clearLookupItems();
		clearResponse();
	}

	/**
	 * Wyczyść cache (poziom nie jest brany pod uwagę)
	 * 
	 * @param level Poziom jako odpowiedz z ComponentCallbacks.onTrimMemory(int)
	 */
	public synchronized static void flushCache(int level) {

		// Every trim level clears all three caches.
		clear();

	}

}
