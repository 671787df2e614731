/*
 * Holds a file sent by the server, together with optional mail details and record ids, and writes
 * that file to disk. The reply can only be read by streaming: loadResult always throws,
 * isStreamingReady returns true, and loadResultStream walks the parser tokens, filling fields by
 * key. saveToFile then writes fileData under fileName into a given directory, falling back to the
 * app files directory, and records the written path in savedFile.
 */
package pl.solnelix.gonetdroid.responses;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;

import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.requests.Request;
import pl.solnelix.gonetdroid.ui.base.BaseActivity;

public class ResponseBaseGetFile extends Response {
  public static final String FILENAME = "fileName";
  public static final String FILEDATA = "fileData";
  public static final String MAILTO = "mailTo";
  public static final String MAILSUBJECT = "mailSubject";
  public static final String MAILBODY = "mailBody";
  public static final String CORRESPONDENCEID = "correspondenceId";
  public static final String MAILTOID = "mailToId";
  public static final String KONTRAHENTID = "kontrahentId";

  private String fileName;
  /**
   * Mail strings start empty and ids start at -1, so keys absent from the reply keep these
   * defaults.
   */
  private String mailTo = "";
  private String mailSubject = "";
  private String mailBody = "";
  private byte[] fileData;
  private String savedFile;
  private int correspondenceId = -1;
  private int mailToId = -1;
  private int kontrahentId = -1;

  protected ResponseBaseGetFile(Request request) {
    super(request);
  }

  @Override
  protected void loadResult(Object data) throws JSONException {
    // Always fails, so a caller that loads the reply as a whole object instead of streaming it
    // gets a JSONException.
    throw new JSONException("Nieprawidłowe użycie obiektu (loadResult) - użyj metody loadResultStream)!");
  }

  @Override
  public boolean isStreamingReady() {
    return true;
  }

  @Override
  protected void loadResultStream(JsonParser responseJson) throws JsonParseException, IOException {
    String fieldname;

    // Reads tokens until END_OBJECT. For each known key it advances one token to the value and
    // stores it; unknown keys and their scalar values pass through without effect.
    while (responseJson.nextToken() != JsonToken.END_OBJECT) {
      fieldname = responseJson.getCurrentName();
      if (FILENAME.equals(fieldname)) {
        responseJson.nextToken();
        fileName = responseJson.getText();
      }
      if (FILEDATA.equals(fieldname)) {
        responseJson.nextToken();
        fileData = responseJson.getBinaryValue();
      }
      if (MAILTO.equals(fieldname)) {
        responseJson.nextToken();
        mailTo = responseJson.getText();
      }
      if (MAILSUBJECT.equals(fieldname)) {
        responseJson.nextToken();
        mailSubject = responseJson.getText();
      }
      if (MAILBODY.equals(fieldname)) {
        responseJson.nextToken();
        mailBody = responseJson.getText();
      }
      if (CORRESPONDENCEID.equals(fieldname)) {
        responseJson.nextToken();
        // getValueAsInt(-1) yields -1 when the value cannot be read as an int, which matches the
        // field default.
        correspondenceId = responseJson.getValueAsInt(-1);
      }
      if (MAILTOID.equals(fieldname)) {
        responseJson.nextToken();
        mailToId = responseJson.getValueAsInt(-1);
      }
      if (KONTRAHENTID.equals(fieldname)) {
        responseJson.nextToken();
        kontrahentId = responseJson.getValueAsInt(-1);
      }
    }
  }

  public String getFileName() {
    return fileName;
  }

  public String getMailTo() {
    // Never returns null; a null field is reported as an empty string.
    return mailTo == null ? "" : mailTo;
  }

  public String getMailSubject() {
    return mailSubject == null ? "" : mailSubject;
  }

  public String getMailBody() {
    return mailBody == null ? "" : mailBody;
  }

  public int getCorrespondenceId() {
    return correspondenceId;
  }

  public int getMailToId() {
    return mailToId;
  }

  public int getKontrahentId() {
    return kontrahentId;
  }

  public byte[] getFileData() {
    return fileData;
  }

  @SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
  public String getSavedFile() {
    return savedFile == null ? "" : savedFile;
  }

  public boolean saveToFile(String path) {
    boolean saved = true;

    // Tries the given directory first and retries in the app files directory only if that is a
    // different path. A failed "/sdcard/docs/" falls back to the app directory, while a failed app
    // directory returns false at once.
    if (!saveToFileIn(path)) {
      String app = BaseActivity.getAppFilesDir();
      if (!(app.equals(path)) && saveToFileIn(app))
        Log.logInfo(this, "Plik zapisany w katalogu aplikacji: " + savedFile);
      else
        saved = false;
    }

    return saved;
  }

  private boolean saveToFileIn(String path) {
    boolean saved = false;

    if (!Utils.isEmpty(path)) {
      try {
        Utils.createDirs(path);
        // path is used as a prefix with no separator added, so it must end with one.
        String fileName = path + baseName(getFileName());
        FileOutputStream mFileOutStream = new FileOutputStream(new File(fileName));
        try {
          mFileOutStream.write(getFileData());
          mFileOutStream.flush();
        } finally {
          mFileOutStream.close();
        }
        // Set before the existence check, so savedFile holds the last attempted path even when the
        // file is then not found.
        savedFile = fileName;
        saved = Utils.fileExists(fileName);
      } catch (Exception e) {
        Log.logError(this, "W czasie zapisu pliku do \"" + path + "\" wystąpił błąd:" + e.getMessage());
      }
    }

    return saved;
  }

  private static String baseName(String name) {
    if (name == null)
      return null;
    // Backslashes become slashes before the last component is taken, so "..\docs\f.pdf" gives
    // "f.pdf". A bare "." or ".." gives an empty name, leaving only the directory path.
    String base = new File(name.replace('\\', '/')).getName();
    if (".".equals(base) || "..".equals(base))
      return "";
    return base;
  }
}
