/*
 * Parses the reply to saving a user item; only responseType is mandatory, and it selects which
 * other fields are read. Toast replies (2) give a message and optional table ids, action replies
 * (4) an action list, file replies (5) a Base64 file saved during parsing, and dialog replies (6)
 * a message with detail and icon. Any other type loads only the record and table ids. Callers may
 * replace the parsed actions through setActions.
 */
package pl.solnelix.gonetdroid.responses;

import android.util.Base64;

import org.json.JSONException;

import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.entities.SaveUserItemActions;
import pl.solnelix.gonetdroid.requests.Request;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;

public class ResponseSaveUserItem extends ResponseJSONObject {
  private int responseType;
  // odpowiedź typu toast (2) i akcje (4)
  private String message;
  private int recordId, tableId;
  private int[] tableIds;

  // odpowiedź z plikiem (5)
  private String fileName = "";
  private int fileActions = 0;
  private String title = "";
  private String subTitle = "";
  private int ico = 0;

  // odpowiedź typu dialog (6)
  private int typ; // rodzaj komunikatu
  private String detail;

  // Actions
  private SaveUserItemActions actions;

  public ResponseSaveUserItem(Request request) {
    super(request);
  }

  @Override
  protected void loadResult(Object data) throws JSONException {
    super.loadResult(data);
    checkJSONFields("responseType");

    responseType = getValue().getInt("responseType");

    // Record and table ids are read for every type and default to -1 when absent.
    recordId = getValue().optInt("recordId", -1);
    tableId = getValue().optInt("tableId", -1);

    // Types without a case, such as 1 or 3, fall through silently, leaving message, detail and
    // actions null and typ at 0.
    switch (responseType) {
      case 2: // toast
        message = getValue().optString("message");
        try {
          // A missing tableIds key or a failed conversion is ignored, leaving tableIds null.
          tableIds = Utils.JSONArrayToIntArray(getValue().optJSONArray("tableIds"));
        } catch (Exception e) {
          // pole tableIds jest opcjonalne
        }
        break;

      case 4: // akcje
        actions = new SaveUserItemActions(getValue().optJSONArray("actions"));
        break;

      case 5: // plik
        if (!getValue().has("fileData"))
          throw new JSONException("Nieprawidłowy format odpowiedzi - brak pola fileData!");
        if (!getValue().has("fileName"))
          throw new JSONException("Nieprawidłowy format odpowiedzi - brak pola fileName!");

        fileActions = getValue().optInt("fileActions", 0);
        title = getValue().optString("title");
        subTitle = getValue().optString("subTitle");
        ico = getValue().optInt("ico");

        // fileData and fileName were checked just above, so getString cannot fail here on a
        // missing key. The stored fileName is whatever BaseActivity.saveFileOrAppDir returns.
        fileName = BaseActivity.saveFileOrAppDir(getValue().getString("fileName"), Base64.decode(getValue().getString("fileData"), Base64.DEFAULT));
        break;

      case 6: // dialog
        try {
          typ = getValue().optInt("typ", 1);
          message = getValue().optString("message", "");
          detail = getValue().optString("detail", "");
          // ico defaults to -1 for dialogs, but other types keep the 0 set at construction.
          ico = getValue().optInt("ico", -1);
        } catch (Exception e) {
          throw new JSONException("Nieprawidłowy format odpowiedzi typu dialog!");
        }
        break;
    }
  }

  public int getRecordId() {
    return recordId;
  }

  public int getTableId() {
    return tableId;
  }

  public int getResponseType() {
    return responseType;
  }

  public SaveUserItemActions getActions() {
    return actions;
  }

  public void setActions(SaveUserItemActions actions) {
    this.actions = actions;
  }

  public String getMessage() {
    // Returns an empty string through Utils.ifNull when no toast or dialog reply set a message.
    return Utils.ifNull(this.message, "");
  }

  public String getDetail() {
    return Utils.ifNull(this.detail, "");
  }

  public int[] getTableIds() {
    return tableIds;
  }

  @SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
  public int getFileActions() {
    return fileActions;
  }

  @SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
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

  public int getTyp() {
    return typ;
  }
}
