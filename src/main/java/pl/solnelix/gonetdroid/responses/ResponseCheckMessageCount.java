/*
 * Parses a message-count reply: a JSON array of objects that each carry a type and a count. Type
 * 16 carries a token in subject and type 19 the next check time, types 11 to 15 become widget list
 * entries, and every other type is stored as a type-to-count pair. An element that is not an
 * object, or that lacks type or count, fails the whole load.
 */
package pl.solnelix.gonetdroid.responses;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.requests.Request;
import pl.solnelix.gonetdroid.widgets.WidgetItem;

public class ResponseCheckMessageCount extends Response {
  private static final String TYPE = "type";
  private static final String COUNT = "count";

  private String token;
  private long nextMessage;
  private Map<Integer, Integer> items;
  /**
   * Created with the object and only appended to by loadResult. items, by contrast, is replaced on
   * each load and stays null until an array is received.
   */
  private List<WidgetItem> listItems = new ArrayList<>();
  private boolean itemsSupported = false;

  public ResponseCheckMessageCount(Request request) {
    super(request);
  }

  @SuppressLint("UseSparseArrays")
  @Override
  protected void loadResult(Object data) throws JSONException {
    if (data instanceof JSONArray) {
      JSONArray array = (JSONArray) data;

      items = new HashMap<>();

      for (int i = 0; i < array.length(); i++) {
        if (array.get(i) instanceof JSONObject) {
          JSONObject item = (JSONObject) array.get(i);
          if (item.has(TYPE) && item.has(COUNT)) {
            int type = item.getInt(TYPE);
            // typ 16: token w polu subject, typ 19: czas następnego sprawdzenia
            if (type == 16)
              token = item.optString("subject", "");
            else if (type == 19) {
              try {
                // subject holds the time as text; a missing subject parses as 0, and non-numeric
                // text also gives 0.
                nextMessage = Long.parseLong(item.optString("subject", "0"));
              } catch (NumberFormatException e) {
                nextMessage = 0;
              }
            } else {
              // Set once any ordinary or list element carries an id, and never reset to false.
              if (item.has("id")) {
                // obiekt ma nowy format
                itemsSupported = true;
              }
              // typy 11-15 to elementy listy widgetu
              if (type >= 11 && type <= 15) {
                listItems.add(WidgetItem.fromJson(item));
              } else {
                // A repeated type overwrites the earlier count: two type-3 elements with counts 2
                // and 5 leave {3=5}.
                items.put(type, item.getInt(COUNT));
              }
            }
          } else
            throw new JSONException("Nieprawidłowy format odpowiedzi - brak wymaganych atrybutów");
        } else
          throw new JSONException("Nieprawidłowy format odpowiedzi - oczekiwano JSONObject jako elementu tablicy");
      }
    } else
      throw new JSONException("Nieprawidłowy format odpowiedzi - oczekiwano tablicy");
  }

  @SuppressWarnings("UnusedDeclaration")
  public String getToken() {
    return token;
  }

  public long getNextMessage() {
    return nextMessage;
  }

  public Map<Integer, Integer> getItems() {
    return items;
  }

  public List<WidgetItem> getListItems() {
    return listItems;
  }

  public boolean isItemsSupported() {
    return itemsSupported;
  }
}
