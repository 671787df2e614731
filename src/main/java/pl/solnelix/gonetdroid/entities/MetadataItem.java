/*
 * Holds the description of one form field: key, caption, value type and subtype, validation and
 * layout settings, a value, and a JSON "extra" string. It passes that description between Android
 * components as a Parcelable. The value may stay in BlobStorage under blobId until getValue,
 * setValue or isEmpty pulls it in through importBlob, which then resets blobId to -1. The extra
 * string is parsed into a JSONObject lazily and cached. The getExtra...Value helpers read one
 * entry of a named sub-object from it and fall back to a caller default.
 */
package pl.solnelix.gonetdroid.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.ui.BlobStorage;

public class MetadataItem implements Parcelable
{
	/**
	 * Names used inside the extra JSON. Top-level names such as "file", "foto", "sign" or
	 * "onaftersetvalue" select a sub-object, and the nested names select its entries, as read by
	 * the getExtra...Value methods. Several nested names are the same string, e.g. "width" serves
	 * file, foto and sign.
	 */
	public static final String EXTRA_FILE_ACTION = "action";
	public static final String EXTRA_FILE_DIR = "dir";
	public static final String EXTRA_FILE = "file";
	public static final String EXTRA_FILE_MAXSIZE = "maxSize";
	public static final String EXTRA_FILE_QUALITY = "quality";
	public static final String EXTRA_FILE_EXT = "ext";
	public static final String EXTRA_FILE_WIDTH = "width";
	public static final String EXTRA_FILE_HEIGHT = "height";
	public static final String EXTRA_FILE_GROUP = "group";
	public static final String EXTRA_FOTO = "foto";
	public static final String EXTRA_FOTO_WIDTH = "width";
	public static final String EXTRA_FOTO_HEIGHT = "height";
	public static final String EXTRA_FOTO_QUALITY = "quality";
	public static final String EXTRA_ONBEFORECHOOSE = "onbeforechoose";
	public static final String EXTRA_ONBEFORECHOOSE_REQUIRED = "required";
	public static final String EXTRA_ONAFTERSETVALUE = "onaftersetvalue";
	public static final String EXTRA_ONAFTERSETVALUE_ONLOAD = "onload";
	public static final String EXTRA_ONAFTERSETVALUE_SETVISIBLE = "setvisible";
	public static final String EXTRA_ONAFTERSETVALUE_SETVISIBLE_SHOW = "show";
	public static final String EXTRA_ONAFTERSETVALUE_SETVISIBLE_HIDE = "hide";
	public static final String EXTRA_ONAFTERSETVALUE_SETVALUEEMPTY = "setvalueempty";
	public static final String EXTRA_ONAFTERSETVALUE_SETVALUEEMPTY_KEYS = "keys";
	public static final String EXTRA_ONAFTERSETVALUE_SETVALUEEMPTY_VALUES = "values";
	public static final String EXTRA_ONAFTERSETVALUE_SETVISIBLE_VALUES = "values";
	public static final String EXTRA_ONGETLISTFILTERVALUES = "ongetlistfiltervalues";
	public static final String EXTRA_ONGETLISTFILTERVALUES_CLEAR = "clear";
	public static final String EXTRA_ONGETLISTFILTERVALUES_FILTERS = "filters";
	public static final String EXTRA_ONGETADDITEMVALUES = "ongetadditemvalues";
	public static final String EXTRA_ONGETADDITEMVALUES_VALUES = "values";
	public static final String EXTRA_ONBEFOREADD = "onbeforeadd";
	public static final String EXTRA_ONBEFOREADD_REQUIRED = "required";
	public static final String EXTRA_SIGN = "sign";
	public static final String EXTRA_SIGN_WIDTH = "width";
	public static final String EXTRA_SIGN_HEIGHT = "height";
	public static final String EXTRA_SIGN_QUALITY = "quality";
	public static final String EXTRA_SIGN_PENWIDTH = "penWidth";
	public static final String EXTRA_SIGN_PENCOLOR = "penColor";

    /**
     * Values for the "action" entry of the "file" sub-object. DEFAULT and FILE are both 0, so
     * passing DEFAULT as the fallback selects the file action.
     */
    public static final int EXTRA_FILE_ACTION_DEFAULT = 0;
    public static final int EXTRA_FILE_ACTION_FILE = 0;
    public static final int EXTRA_FILE_ACTION_GALLERY = 1;
    public static final int EXTRA_FILE_ACTION_CAMERA = 2;

    private String key;
    private String caption;
    private int type;
    private int subType;
    private int maxLen;
    private Value value;
    private boolean required;
    private String category;
    private boolean visible;
    private String dictionary;
    private int tableId;
    private int size;
    private boolean newLine;
    private String regEx;
    private byte categoryIndex;
    private boolean readOnly;
    private String hint;
    private ArrayList<String> validateKeys;
    private ArrayList<String> requiredKeys;
    private byte groupIndex;
    private boolean modified;
    private String displayValue;
    private boolean showing;
    private int pick;
    private boolean picked;
    /**
     * Id of a value still held in BlobStorage. Any id above 0 means the value field has not been
     * loaded yet; -1 means nothing is pending.
     */
    long blobId = -1;
    private String extra;
	private ArrayList<String> text;
	private String format;
	/**
	 * Stays -1 until setViewId assigns an id.
	 */
	int viewId = -1;
	/**
	 * Cache of extra as parsed by getExtraJSONObject. It is not parceled, so after unparceling it
	 * starts as null.
	 */
	private JSONObject extraJSONObject;

	/**
	 * Short form for a plain field: no subtype or length limit, not required, visible, tableId and
	 * size -1, starting on a new line, editable, not modified, no key lists, and a value built by
	 * Value.getValue(null, type) for the given type.
	 */
	public MetadataItem(String key, String caption, int type)
    {
        this(key, caption, type, 0, 0, Value.getValue(null, type), false, "", true, "", -1, "", (byte)0, -1, true, false, "", null, null, 0, false, "", "", null, -1);
    }

    /**
     * groupIndex always starts at 0, showing at true, picked at false and displayValue at null,
     * whatever the arguments. The lists passed in are stored as given.
     */
    public MetadataItem(String key, String caption, int type, int subType, int maxLen, Value value, boolean required,
                        String category, boolean visible, String dictionary, int tableId, String regEx, byte categoryIndex,
                        int size, boolean newLine, boolean readOnly, String hint, ArrayList<String> validateKeys,
                        ArrayList<String> requiredKeys, int pick, boolean modified, String format, String extra, ArrayList<String> text, int viewId)
	{
        this.key = key;
        this.caption = caption;
        this.type = type;
        this.subType = subType;
        this.maxLen = maxLen;
        this.value = value;
        this.required = required;
        this.category = category;
        this.visible = visible;
        this.dictionary = dictionary;
        this.tableId = tableId;
        this.size = size;
        this.newLine = newLine;
        this.regEx = regEx;
        this.categoryIndex = categoryIndex;
        this.readOnly = readOnly;
        this.hint = hint;
        this.validateKeys = validateKeys;
        this.requiredKeys = requiredKeys;
        this.groupIndex = 0;
        this.modified = modified;
        displayValue = null;
        this.showing = true;
        this.pick = pick;
        this.picked = false;
        this.format = format;
        this.extra = extra;
        this.text = text;
        this.viewId = viewId;
    }

    /**
     * Restores a field written by writeToParcel. extraJSONObject stays null until first use.
     */
    public MetadataItem(Parcel in)
    {
        readFromParcel(in);
    }

    /**
     * Adds a key at most once and creates the list on first use, so getDoValidate becomes true
     * after the first call.
     */
    public void addValidateKey(String key)
    {
        if (validateKeys == null)
            validateKeys = new ArrayList<String>();
        if (!validateKeys.contains(key))
            validateKeys.add(key);
    }

	/**
	 * Same rule for text entries: adding "A" twice leaves one entry. This matters because
	 * getText() returns a value only when exactly one entry exists.
	 */
	public void addText(String value)
	{
		if (this.text == null)
			this.text = new ArrayList<String>();
		if (!text.contains(value))
			text.add(value);
	}

    /**
     * Adds a key at most once and creates the list on first use.
     */
    public void addRequireKey(String key)
    {
        if (requiredKeys == null)
            requiredKeys = new ArrayList<String>();
        if (!requiredKeys.contains(key))
            requiredKeys.add(key);
    }

    public String getKey()
	{
		return key;
	}

	public String getCaption()
	{
		return caption;
	}

	public void setCaption(String caption)
	{
		this.caption = caption;
	}

	public int getType()
	{
		return type;
	}

    public int getViewId()
    {
        return viewId;
    }

    public void setViewId(int viewId)
    {
        this.viewId = viewId;
    }

    public int getSubType()
    {
        return subType;
    }

    public void setSubType(int subType)
    {
        this.subType = subType;
    }

	public int getMaxLen()
	{
		return maxLen;
	}

    public void setMaxLen(int maxLen)
    {
        this.maxLen = maxLen;
    }

    /**
     * Acts only when blobId is above 0. It fetches the data from BlobStorage, stores it through
     * Value.setValue with this field's type, then sets blobId to -1 so later calls skip the load.
     * If a JSONException is thrown, it is dropped and blobId is kept, so the next call tries
     * again.
     */
    public void importBlob()
    {
        if (getBlobId() > 0)
        {
            try
            {
                value.setValue(BlobStorage.getBlob(getBlobId()), getType());
                setBlobId(-1);
            }
            catch (JSONException e)
            {
            }
        }
    }

	/**
	 * Goes through importBlob first, so the first read after a blob id is set may load from
	 * BlobStorage.
	 */
	public Value getValue()
	{
        importBlob();
		return value;
	}

	public boolean setValue(Value value)
	{
		// this.value must never be null here, or this throws. getValue loads a pending blob first,
		// so the new value is compared with the real one, not the unloaded placeholder.
		boolean changed = !getValue().equals(value);
		if (changed)
		{
            // A new value replaces any pending blob. Clearing blobId stops a later importBlob from
            // overwriting the value just set.
            if (blobId > 0)
                setBlobId(-1);
            this.value = value;
		}
		// Returns true only when the new value differs by Value.equals. An equal value leaves the
		// field untouched, and the modified flag is not changed here either way.
		return changed;
	}

	public String getDisplayValue()
	{
		return displayValue;
	}

	public void setDisplayValue(String displayValue)
	{
		this.displayValue = displayValue;
	}

	public boolean getModified()
	{
		return modified;
	}
	
	/**
	 * Fields of type UNKNOWN never count as required, whatever the stored flag says.
	 */
	public boolean getRequired()
	{
        return type == Const.ValueTypes.UNKNOWN ? false : required; 
	}
	
	public void setRequired(boolean required)
	{
		this.required = required; 
	}
	
	public String getCategory()
	{
		return category;
	}
	
	public void setCategory(String category)
	{
		this.category = category;
	}

    public byte getCategoryIndex()
	{
		return categoryIndex;
	}

    public void setCategoryIndex(byte categoryIndex)
    {
        this.categoryIndex = categoryIndex;
    }
	
	public boolean getVisible()
	{
		return visible; 
	}
	
	public void setVisible(boolean visible)
	{
		this.visible = visible; 
	}
	
	public String getDictionary()
	{
		return dictionary;
	}

	public int getTableId()
	{
		return tableId;
	}
	
	public void setDictionary(String dictionary)
	{
		this.dictionary = dictionary;
	}
	
	public void setTableId(int tableId)
	{
		this.tableId = tableId;
	}
	
	public int getSize()
	{
		return size;
	}
	
	public void setSize(int size)
	{
		this.size = size;
	}
	
	public boolean getNewLine()
	{
		return newLine;
	}

	public String getRegEx()
	{
		return regEx;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * The write order must mirror readFromParcel exactly. extraJSONObject is not written: after
	 * unparceling, the JSON is parsed again from extra on demand.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(key);
		dest.writeString(caption);
		dest.writeInt(type);
        dest.writeInt(subType);
		dest.writeInt(maxLen);
		// Value is nested as its own Parcelable; readFromParcel loads it with Value's class
		// loader.
		dest.writeParcelable(value, flags);
		// Booleans are written as one byte, 1 or 0; the reader treats only 1 as true.
		dest.writeByte((byte)(required ? 1 : 0));
		dest.writeString(category);
		dest.writeByte((byte)(visible ? 1 : 0));
		dest.writeString(dictionary);
		dest.writeInt(tableId);
		dest.writeInt(size);
		dest.writeByte((byte)(newLine ? 1 : 0));
        dest.writeString(regEx);
		dest.writeByte(categoryIndex);
		dest.writeByte((byte)(readOnly ? 1 : 0));
        dest.writeString(hint);
        dest.writeStringList(validateKeys);
        dest.writeStringList(requiredKeys);
        dest.writeByte(groupIndex);
        dest.writeByte((byte)(modified ? 1 : 0));
        dest.writeByte((byte)(showing ? 1 : 0));
        dest.writeInt(pick);
        dest.writeByte((byte)(picked ? 1 : 0));
        dest.writeString(extra);
		dest.writeStringList(text);
		dest.writeLong(blobId);
		dest.writeInt(viewId);
		dest.writeString(format);
    }
	
	/**
	 * Reads in exactly the order writeToParcel writes. A new field must go at the same position in
	 * both methods, or every later field is read from the wrong bytes.
	 */
	private void readFromParcel(Parcel in)
	{
		key = in.readString();
        caption = in.readString();
        type = in.readInt();
        subType = in.readInt();
        maxLen = in.readInt();
        value = in.readParcelable(Value.class.getClassLoader());
        required = in.readByte() == 1;
        category = in.readString();
        visible = in.readByte() ==  1;
        dictionary = in.readString();
        tableId = in.readInt();
        size = in.readInt();
        newLine = in.readByte() == 1;
        regEx = in.readString();
        categoryIndex = in.readByte();
        readOnly = in.readByte() == 1;
        hint = in.readString();
        // Fresh lists are created before reading, so validateKeys, requiredKeys and text are never
        // null after unparceling, even if they were null when written.
        validateKeys = new ArrayList<String>();
        in.readStringList(validateKeys);
        requiredKeys = new ArrayList<String>();
        in.readStringList(requiredKeys);
        groupIndex = in.readByte();
        modified = in.readByte() == 1;
        showing = in.readByte() == 1;
        pick = in.readInt();
        picked = in.readByte() == 1;
        extra = in.readString();
		text = new ArrayList<String>();
		in.readStringList(text);
		// blobId survives parceling, so a value still held in BlobStorage is loaded on the
		// receiving side by its first getValue.
		blobId = in.readLong();
		viewId = in.readInt();
		format = in.readString();
    }

    public byte getGroupIndex()
    {
        return groupIndex;
    }

	public boolean getReadOnly()
	{
		return readOnly;
	}
	
	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	void setModified(boolean modified)
    {
        this.modified = modified;
    }

    public String getHint()
	{
		return hint;
	}

    /**
     * Requires at least one validate key; an empty list counts as no validation.
     */
    public boolean getDoValidate()
	{
        return validateKeys != null && validateKeys.size() > 0;
    }

    public ArrayList<String> getValidateKeys()
    {
        return validateKeys;
    }

    public ArrayList<String> getRequiredKeys()
    {
        return requiredKeys;
    }

    public void setGroupIndex(byte groupIndex)
    {
        this.groupIndex = groupIndex;
    }

    public boolean getShowing()
    {
        return showing;
    }

    public void setShowing(boolean showing)
    {
        this.showing = showing;
    }

	public int getPick()
	{
		return pick;
	}

	public void setPick(byte pick)
	{
		this.pick = pick;
	}

	public boolean getPicked()
	{
		return picked;
	}

	public void setPicked(boolean picked)
	{
		this.picked = picked;
	}

	/**
	 * Sorts the caller's array in place, then binary-searches it for this field's key. For
	 * example, is("b", "a") reorders the array to {"a", "b"} and returns true for key "a".
	 */
	public boolean is(String... keys)
	{
		Arrays.sort(keys);
		int i = Arrays.binarySearch(keys, key);
		return i >= 0;
	}

	/**
	 * Same sort-then-search approach for the type. For example, isType(5, 2) sorts to {2, 5}, and
	 * a field of type 2 is found at index 0, giving true.
	 */
	public boolean isType(int... types)
	{
		Arrays.sort(types);
		int i = Arrays.binarySearch(types, type);
		return i >= 0;
	}

	/**
	 * Same sort-then-search approach for the subtype; the passed array is reordered.
	 */
	public boolean isSubType(int... subTypes)
	{
		Arrays.sort(subTypes);
		int i = Arrays.binarySearch(subTypes, subType);
		return i >= 0;
	}

	/**
	 * A pending blob makes the field non-empty without loading it. Only when there is no blob is
	 * Value.isEmpty asked, with this item passed in.
	 */
	public boolean isEmpty()
	{
		return getBlobId() <= 0 && getValue().isEmpty(this);
	}
	
	public String getFormat()
	{
		return format;
	}
	
	public void setFormat(String format)
	{
		this.format = format;
	}

	public static final Parcelable.Creator<MetadataItem> CREATOR = new Parcelable.Creator<MetadataItem>()
	{
		@Override
		public MetadataItem createFromParcel(Parcel in)
		{
			return new MetadataItem(in);
		}

		@Override
		public MetadataItem[] newArray(int size)
		{
			return new MetadataItem[size];
		}
	};

	/**
	 * Returns the text only when exactly one entry exists; with zero, or two or more, entries it
	 * returns null.
	 */
	public String getText()
	{
		return text == null || text.size() != 1 ? null : text.get(0);
	}

	/**
	 * No list or an out-of-range index gives null, while a null entry inside the list is passed
	 * through Utils.ifNull with "".
	 */
	public String getText(int index)
	{
		return text == null || text.size() <= index || index < 0 ? null : Utils.ifNull(text.get(index), "");
	}

	public int getTextCount()
	{
		return text == null ? 0 : text.size();
	}

	public long getBlobId()
	{
		return blobId;
	}

	public void setBlobId(long blobId)
	{
		this.blobId = blobId;
	}

	public boolean hasExtra()
    {
        return getExtraJSONObject() != null;
    }

    /**
     * Parses extra only when it is not empty, and only once, caching the result in
     * extraJSONObject. A parse failure is logged with the field key and returns null. Because
     * nothing is cached on failure, the next call parses and logs again.
     */
    public JSONObject getExtraJSONObject()
	{
		JSONObject extra = null;
		if (!Utils.isEmpty(this.extra))
			try
			{
				if (extraJSONObject == null)
					extraJSONObject = new JSONObject(this.extra);
				extra = extraJSONObject;
			}
			catch (Exception e)
			{
				Log.logError(this, "Nieprawidłowy format danych extra dla pola \"" + getKey() + "\":\n" + e.getMessage());
			}
		return extra;
	}

	/**
	 * Reads extra[object][key] as an int. A missing extra, a missing or non-object sub-object, or
	 * a missing or unconvertible entry all give defValue. With extra {"file":{"maxSize":500}},
	 * ("file", "maxSize", 0) gives 500 and ("file", "quality", 80) gives 80.
	 */
	public int getExtraIntValue(String object, String key, int defValue)
	{
        int result = defValue;
		JSONObject extra = getExtraJSONObject();
        if (extra != null)
        {
            JSONObject ob = null;
            try { ob = extra.getJSONObject(object); } catch (JSONException e) { }
            if (ob != null)
                try { result = ob.getInt(key); } catch (JSONException e) {}
        }
        return result;
    }

    /**
     * Same lookup as getExtraIntValue, for booleans. JSONObject.getBoolean also accepts the
     * strings "true" and "false".
     */
    public boolean getExtraBooleanValue(String object, String key, boolean defValue)
    {
        boolean result = defValue;
		JSONObject extra = getExtraJSONObject();
        if (extra != null)
        {
            JSONObject ob = null;
            try
            {
                ob = extra.getJSONObject(object);
            }
            catch (JSONException e)
            {
            }
            if (ob != null)
                try
                {
                    result = ob.getBoolean(key);
                }
                catch (JSONException e)
                {
                }
        }
        return result;
    }

    /**
     * Same lookup for strings. getString converts a number entry such as 5 to "5".
     */
    public String getExtraStringValue(String object, String key, String defValue)
    {
        String result = defValue;
		JSONObject extra = getExtraJSONObject();
        if (extra != null)
        {
            JSONObject ob = null;
            try { ob = extra.getJSONObject(object); } catch (JSONException e) { }
            if (ob != null)
                try { result = ob.getString(key); } catch (JSONException e) {}
        }
        return result;
    }
}
