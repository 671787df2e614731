/*
 * Parses the reply to running a user action; the mandatory responseType selects which further
 * fields are read. Types 1 to 3 also need a positive printOutId. Form replies load a data set and
 * optional lock ids, toast replies a message and optional table ids, action replies a record, a
 * table and an action list, binary replies a Base64 file that is saved at once, and dialog replies
 * a message with its detail. Fields not used by the chosen type keep their defaults.
 */
package pl.solnelix.gonetdroid.responses;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.SaveUserItemActions;
import pl.solnelix.gonetdroid.requests.Request;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class ResponseRunUserAction extends ResponseRunItemAction {
  public static final String RESPONSETYPE = "responseType";
  // wartości pola responseType:
  public final static int RESPONSETYPE_FORM = 1;
  public final static int RESPONSETYPE_TOAST = 2;
  public final static int RESPONSETYPE_VALIDATE = 3;
  public final static int RESPONSETYPE_ACTIONS = 4;
  public final static int RESPONSETYPE_BINARY = 5;
  public final static int RESPONSETYPE_DIALOG = 6;

  public static final String TYP = "typ";

  public final static String PRINTOUTID = "printOutId";
  public final static String NOSAVEQUESTION = "noSaveQuestion";

  public static final String LOCKIDS = "lockIds";
  public final static String MESSAGE = "message";
  public static final String DETAIL = "detail";
  public final static String RECORDID = "recordId";
  public final static String TABLEID = "tableId";
  public final static String ACTIONS = "actions";
  public final static String TABLEIDS = "tableIds";
  public final static String ACTIONS_RECORDID = "recordId";
  public final static String ACTIONS_TABLEID = "tableId";
  public final static String ACTIONS_PRINTOUTID = "printOutId";
  public final static String ACTIONS_ACTIONID = "actionId";
  public final static String ACTIONS_START = "start";
  public final static String ACTIONS_ACTIONTYPE = "actionType";
  public final static String ACTIONS_CAPTION = "caption";
  public final static String ACTIONS_ICO = "ico";
  public final static String ACTIONS_PARAMS = "params";
  public final static String FILEDATA = "fileData";
  public final static String FILENAME = "fileName";
  public static final String FILEACTIONS = "fileActions";
  public static final String TITLE = "title";
  public static final String SUBTITLE = "subTitle";
  public static final String ICO = "ico";

  // -1 until loadResult passes the range check; after that it is always one of the six
  // RESPONSETYPE constants.
  private int responseType = -1;
  private int printOutId = -1;
  private boolean noSaveQuestion = false;
  private int[] lockIds = null;

  // dla RESPONSETYPE_DIALOG:
  private int typ = 1; // rodzaj komunikatu
  private String message = "";
  private String detail = "";

  //RESPONSETYPE_ACTIONS:
  private int recordId = -1;
  private int tableId = -1;
  private SaveUserItemActions actions = null;
  private int[] tableIds = null;

  // dla RESPONSETYPE_BINARY:
  private String fileName = "";
  private int fileActions = 0;
  private String title = "";
  private String subTitle = "";
  private int ico = 0;

  public ResponseRunUserAction(Request request) {
    super(request);
  }

  @Override
  protected void loadResult(Object data) throws JSONException {

    // The cast requires data to be a JSONObject; any other type fails with ClassCastException
    // rather than JSONException.
    JSONObject result = (JSONObject) data;

    if (!result.has(RESPONSETYPE))
      throw new JSONException("Nieprawidłowy format odpowiedzi - brak pola responseType!");
    // The range check's own JSONException is caught here too, so every failure surfaces as one
    // message with the cause text appended. For example, responseType 7 passes getInt but fails
    // Utils.in.
    try {
      responseType = result.getInt(RESPONSETYPE);
      if (!Utils.in(responseType, new int[]{RESPONSETYPE_FORM, RESPONSETYPE_TOAST, RESPONSETYPE_VALIDATE, RESPONSETYPE_ACTIONS, RESPONSETYPE_BINARY, RESPONSETYPE_DIALOG}))
        throw new JSONException("Nieprawidłowy format odpowiedzi (wartość responseType z poza zakresu!)");

    } catch (Exception e) {
      throw new JSONException("Nieprawidłowy format odpowiedzi (nieprawidłowy element responseType)\n" + e.getMessage());
    }

    // Dla responseType = FORM, TOAST i VALIDATE pole printOutId jest wymagane
    if (Utils.in(responseType, new int[]{RESPONSETYPE_FORM, RESPONSETYPE_TOAST, RESPONSETYPE_VALIDATE})) {
      if (!result.has(PRINTOUTID)) {
        throw new JSONException("Nieprawidłowy format odpowiedzi - brak pola printOutId!");
      } else {
        // A non-integer value and a value of 0 or less both end up as the same generic printOutId
        // error, because the inner exception is caught and replaced.
        try {
          printOutId = result.getInt(PRINTOUTID);
          if (printOutId <= 0)
            throw new JSONException("Nieprawidłowy format odpowiedzi (wartość printOutId nie większa od 0!)");

        } catch (Exception e) {
          throw new JSONException("Nieprawidłowy format odpowiedzi (nieprawidłowy element printOutId)");
        }
      }
    }

    // RESPONSETYPE_VALIDATE has no case and falls to default, so for it only responseType and
    // printOutId are set.
    switch (responseType) {
      case RESPONSETYPE_FORM:
        noSaveQuestion = result.optBoolean(NOSAVEQUESTION, false);
        // For form replies the whole reply object is handed on as the data set and then checked
        // against DATASET_FIELDS.
        loadDataSet(data);
        checkDataSetFields(DATASET_FIELDS);
        // lockIds is optional, but when present it must convert to an int array, or loading fails.
        if (result.has(LOCKIDS))
          try {
            lockIds = Utils.JSONArrayToIntArray(result.getJSONArray(LOCKIDS));
          } catch (Exception e) {
            throw new JSONException("Nieprawidłowy format odpowiedzi (nieprawidłowy element lockIds)");
          }
        break;

      case RESPONSETYPE_TOAST:
        if (!result.has(MESSAGE))
          throw new JSONException("Nieprawidłowy format odpowiedzi - brak pola message!");
        else
          try {
            message = result.getString(MESSAGE);
          } catch (Exception e) {
            throw new JSONException("Nieprawidłowy format odpowiedzi (nieprawidłowy element message)");
          }
        try {
          // optJSONArray gives null when tableIds is absent or is not an array. Any exception from
          // the conversion is swallowed, leaving tableIds null.
          tableIds = Utils.JSONArrayToIntArray(result.optJSONArray(TABLEIDS));
        } catch (Exception e) {
          // pole tableIds jest opcjonalne
        }
        break;

      case RESPONSETYPE_ACTIONS:
        // Missing record and table ids default to -1, the same value the fields start with.
        recordId = result.optInt(RECORDID, -1);
        tableId = result.optInt(TABLEID, -1);
        actions = new SaveUserItemActions(result.optJSONArray(ACTIONS));
        break;

      case RESPONSETYPE_BINARY:
        // Both keys are checked before anything is read, so a reply missing either one writes no
        // file.
        if (!result.has(FILEDATA))
          throw new JSONException("Nieprawidłowy format odpowiedzi - brak pola fileData!");
        if (!result.has(FILENAME))
          throw new JSONException("Nieprawidłowy format odpowiedzi - brak pola fileName!");

        fileActions = result.optInt(FILEACTIONS, 0);
        title = result.optString(TITLE);
        subTitle = result.optString(SUBTITLE);
        ico = result.optInt(ICO);
        // The Base64 data is decoded and saved during parsing; fileName holds the value returned
        // by BaseActivity.saveFileOrAppDir, not the raw key value.
        fileName = BaseActivity.saveFileOrAppDir(result.getString(FILENAME), Base64.decode(result.getString(FILEDATA), Base64.DEFAULT));
        break;

      case RESPONSETYPE_DIALOG:
        try {
          typ = result.optInt(TYP, 1);
          message = result.optString(MESSAGE, "");
          detail = result.optString(DETAIL, "");
          // Dialog replies default ico to -1, unlike the 0 set at construction, and typ to 1.
          ico = result.optInt(ICO, -1);
        } catch (Exception e) {
          throw new JSONException("Nieprawidłowy format odpowiedzi typu dialog!");
        }
        break;

      default:
    }
  }

  // Returns the validated responseType, or -1 if loading never completed.
  public int getResponseTyped() {
    return responseType;
  }

  public int getPrintOutId() {
    return printOutId;
  }

  public boolean getNoSaveQuestion() {
    return noSaveQuestion;
  }

  @Override
  public int[] getLockIds() {
    return lockIds;
  }

  public int getTyp() {
    return typ;
  }

  public String getMessage() {
    // Falls back to an empty string through Utils.ifNull when message is null.
    return Utils.ifNull(this.message, "");
  }

  public String getDetail() {
    return Utils.ifNull(this.detail, "");
  }

  public int getRecordId() {
    return recordId;
  }

  public int getTableId() {
    return tableId;
  }

  public int[] getTableIds() {
    return tableIds;
  }

  public SaveUserItemActions getActions() {
    return actions;
  }

  public int getFileActions() {
    return fileActions;
  }

  public String getFileName() {
    return fileName;
  }

  public String getTitle() {
    return title;
  }

  public String getSubTitle() {
    return subTitle;
  }

  public int getIco() {
    return ico;
  }
}
