/*
 * Parses a mail list DataSet and requires sixteen mail columns. It also reads two optional parts:
 * a mapping array, which must not be empty when present, and an info array. The info array is
 * mailbox and info pairs, kept in a map. getMappingData, hasInfo and getFormattedInfo expose
 * these. Each returns null or empty when its part was absent.
 */
package pl.solnelix.gonetdroid.responses;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.entities.MappingData;
import pl.solnelix.gonetdroid.requests.Request;

public class ResponseGetMailItems extends ResponseDataSet
{
	public static final String ID = "id";
	public static final String MAILBOXID = "mailboxid";
	public static final String UIDL = "uidl";
	public static final String MAILBOX = "mailbox";
	public static final String NUMBER = "number";
	public static final String SUBJECT = "subject";
	public static final String STATUSICO = "statusico";
	public static final String FROMNAME = "fromname";
	public static final String FROMMAIL = "frommail";
	public static final String DATE = "date";
	public static final String ATTACHMENTICO = "attachmentico";
	public static final String PRIORITYICO = "priorityico";
	public static final String BACKGROUND = "background";
	public static final String MSGID = "msgid";
	public static final String READED = "readed";
	public static final String SIZE = "size";
	
	public static final String INFO = "info";
	/**
	 * Also "mailbox", like MAILBOX, but used as a key inside info entries, not as a DataSet
	 * column.
	 */
	public static final String INFO_MAILBOX = "mailbox";
	public static final String INFO_INFO = "info";

	private MappingData mappingData;
	private HashMap<String, String> info;
	
	public ResponseGetMailItems(Request request)
	{
		super(request);
	}

	@Override
	protected void loadResult(Object value) throws JSONException
	{
		// The DataSet is built first; both optional parts below read the same JSON object.
		super.loadResult(value);
		checkDataSetFields(ID, MAILBOXID, UIDL, MAILBOX, NUMBER, SUBJECT, STATUSICO, FROMNAME, FROMMAIL, DATE, ATTACHMENTICO, PRIORITYICO, BACKGROUND, MSGID, READED, SIZE);
		
		JSONObject json = (JSONObject)value;
		
		if (json.has(MAPPING))
		{
			JSONArray arr = json.getJSONArray(MAPPING);
			
			// A present but empty mapping is treated as malformed, whereas an absent one leaves
			// mappingData null.
			if (arr.length() == 0)
				throw new JSONException("Nieprawidłowy format odpowiedzi (pusty element " + MAPPING + ")");
			
			mappingData = new MappingData(arr);
		}
		
		if (json.has(INFO))
		{
			JSONArray arrInfo = json.getJSONArray(INFO);
			info = new HashMap<String, String>();
			
			for (int i = 0; i < arrInfo.length(); i++)
			{
				JSONObject jsonItem = arrInfo.getJSONObject(i);
				// Each entry must have both keys; a later entry for the same mailbox overwrites
				// the earlier one.
				info.put(jsonItem.getString(INFO_MAILBOX), jsonItem.getString(INFO_INFO));
			}
		}
	}

	public MappingData getMappingData()
	{
		return mappingData;
	}
	
	public boolean hasInfo()
	{
		// False both when info was absent and when it was an empty array.
		return info != null && info.size() != 0;
	}
	
	public String getFormattedInfo()
	{
		if (info == null || info.size() == 0)
			return "";
		
		StringBuilder sb = new StringBuilder();
		
		Set<String> keys = info.keySet();
		// HashMap iteration order is unspecified, so the order of lines may differ from the
		// server's.
		for (String key : keys)
		{
			// Each mailbox becomes one line, such as "Inbox : text\n", so the result ends with a
			// newline.
			sb.append(key).append(" : ").append(info.get(key)).append("\n");
		}
		
		return sb.toString();
	}
}
