/*
 * Sends a list of item records under "updateItem", each with a table id, an optional record id,
 * optional lock ids and a map of values. The JSONObject path is blocked: getParams throws, and
 * isStreamingReady returns true, so parameters are written through Jackson's JsonGenerator in
 * getParamsStream instead. Subclasses change the method name and can add top-level fields by
 * overriding onGetParamsStream, which runs after the parent's stream fields and before the data
 * array. Items come from the constructor or from add().
 */
package pl.solnelix.gonetdroid.requests;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.entities.ItemData;
import pl.solnelix.gonetdroid.responses.ResponseInteger;

public class RequestItem extends RequestWithSessionId {
    private static final String METHOD = "updateItem";
    private static final String MESSAGE = "Zapisywanie danych ...";
    private static final String DATA = "data";

    public static final String DATA_TABLEID = "tableId";
    public static final String DATA_RECORDID = "recordId";
    public static final String DATA_VALUES = "values";
    public static final String DATA_LOCKIDS = "lockIds";

    /**
     * Shared with subclasses; the list constructor stores its argument without a null check, so a
     * null list makes add and getParamsStream fail.
     */
    protected ArrayList<ItemData> data;

    public RequestItem() {
        this.data = new ArrayList<ItemData>();
    }

    public RequestItem(ArrayList<ItemData> data) {
        this.data = data;
    }

    /**
     * Appends to whatever list the constructor stored; after the list constructor that is the
     * caller's own list.
     */
    public void add(ItemData data) {
        this.data.add(data);
    }

    @Override
    public String getMethodName() {
        return METHOD;
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        // Any caller that takes the JSONObject path gets this exception, so requests of this type
        // work only where isStreamingReady is honoured.
        throw new JSONException("Nieprawid\u0142ow u\u017cycie obiektu (getParams()) - u\u017cyj mechanizmu Streaming API");
    }

    @Override
    public String getWaitMessage() {
        return MESSAGE;
    }

    @Override
    public String getToastMessage() {
        return null;
    }

    @Override
    public Class getResponseClass() {
        return ResponseInteger.class;
    }

    @Override
    public String getErrorMessage() {
        return "aktualizacji danych";
    }

    /**
     * Determines whether Request is ready to be used as stream
     */
    @Override
    public boolean isStreamingReady() {
        return true;
    }

    @Override
    protected void getParamsStream(JsonGenerator jsonGenerator) throws JsonGenerationException, IOException {
        // The order matters: parent fields come first, then subclass fields, then the data array.
        // Field names are written directly, which relies on the generator already being inside an
        // open object.
        super.getParamsStream(jsonGenerator);
        onGetParamsStream(jsonGenerator);

        jsonGenerator.writeFieldName(DATA);
        jsonGenerator.writeStartArray();

        for(ItemData i : data) {
            jsonGenerator.writeStartObject();

            jsonGenerator.writeNumberField(DATA_TABLEID, i.getTableId());

            // Both 0 and -1 mean "no record", so the field is left out. An item with record id 0
            // sends only tableId and values, while record 42 also sends recordId 42.
            if(i.getRecordId() != 0 && i.getRecordId() != -1)
                jsonGenerator.writeNumberField(DATA_RECORDID, i.getRecordId());

            if(i.hasLockIds()) {
                jsonGenerator.writeFieldName(DATA_LOCKIDS);
                jsonGenerator.writeStartArray();
                for(int j = 0; j < i.getLockIds().length; j++)
                    jsonGenerator.writeNumber(i.getLockIds()[j]);
                jsonGenerator.writeEndArray();
            }

            jsonGenerator.writeFieldName(DATA_VALUES);
            jsonGenerator.writeStartObject();
            // Each value is written according to its runtime type. Byte arrays go through
            // writeBinaryField, which Jackson encodes as base64 text. Lists become arrays that
            // keep only their String and Integer elements and silently skip any other element. A
            // value of any type not handled here writes nothing, not even its key.
            for (String key : i.getValues().keySet()) {
                Object o = i.getValues().get(key);

                if (o instanceof String) {
                    jsonGenerator.writeStringField(key, (String) o);
                } else if (o instanceof byte[]) {
                        jsonGenerator.writeBinaryField(key, (byte[])o);
                } else if (o instanceof ArrayList) {
                    jsonGenerator.writeFieldName(key);
                    jsonGenerator.writeStartArray();

                    ArrayList al = (ArrayList)o;

                    for (Object oj : al) {
                        if(oj instanceof String)
                            jsonGenerator.writeString((String)oj);
                        if(oj instanceof Integer)
                            jsonGenerator.writeNumber((Integer)oj);
                    }
                    jsonGenerator.writeEndArray();
                } else if (o instanceof Integer) {
                    jsonGenerator.writeNumberField(key, (Integer)o);
                } else if (o instanceof Long) {
                    jsonGenerator.writeNumberField(key, (Long)o);
                } else if (o instanceof Double) {
                    jsonGenerator.writeNumberField(key, (Double)o);
                } else if (o instanceof Float) {
                    jsonGenerator.writeNumberField(key, (Float)o);
                } else if (o instanceof Boolean) {
                    jsonGenerator.writeBooleanField(key, (Boolean)o);
                } else if (o == null) {
                    jsonGenerator.writeNullField(key);
                }
            }
            jsonGenerator.writeEndObject();
            // The first writeEndObject closes the values object, and this one closes the item
            // itself.
            jsonGenerator.writeEndObject();
        }
        jsonGenerator.writeEndArray();
    }

    protected void onGetParamsStream(JsonGenerator jsonGenerator) throws JsonGenerationException, IOException {
        //override in child class to add custom fields to stream request
    }

    /**
     * Returns the table id of the first item, or -1 when the list is null or empty; items for
     * tables 3 and 9 give 3.
     */
    public int getMainTableId() {
        return (data == null ||  data.size() == 0 ? -1 : data.get(0).getTableId());
    }
}
