/*
 * Launches requests through RequestThread, using its own Handler as the callback, and delivers the
 * results to a registered OnResponse. Results are buffered while no OnResponse is registered and
 * replayed when one registers. responseLock guards the handler reference, the buffered responses
 * and the active-request list. From the active requests it drives a wait indicator through
 * setProcessing with a delay before it appears and a minimum time it stays shown. It also records
 * upload and download progress from handler messages, and keeps a Bundle that survives
 * instance-state saving under a fixed key.
 */
package pl.solnelix.gonetdroid.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.solnelix.gonetdroid.Const;
import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.interfaces.OnResponse;
import pl.solnelix.gonetdroid.requests.Request;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.threads.RequestThread;

public class BaseActivityController implements Handler.Callback {

  private long tmpRxBytes = 0;
  private long tmpTxBytes = 0;
  private long bytesToDownload = 0;
  private long bytesToUpload = 0;
  private boolean uploading = false;
  private boolean downloading = false;
  private long waitSince = 0;
  private long waitShownAt = 0;
  private Bundle activityVars = null;
  private Handler handler = new Handler(this);
  private Object responseLock = new Object();
  private List<Response> responseList = new ArrayList<Response>();
  private List<Request> activeRequestList = new ArrayList<Request>();

  public OnResponse responseHandler;

  public BaseActivityController(Activity activity, Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // Restores the Bundle written by onSaveInstanceState under the same key.
      activityVars = savedInstanceState.getBundle("pl.solnelix.gonetdroid.ACTIVITYVARS");
    }
  }

  public void registerResponseHandler(OnResponse responseHandler) {
    synchronized (responseLock) {
      this.responseHandler = responseHandler;
      // The indicator is refreshed first, so the newly attached handler immediately reflects the
      // current wait state.
      updateProcessing();
      if (!responseList.isEmpty()) {
        // Buffered responses are replayed in arrival order and then cleared. Holding the lock
        // keeps new responses from interleaving with the replay.
        for (Response response : responseList) {
          responseHandler.onResponse(response);
        }
        responseList.clear();
      }
    }
  }

  public void unregisterResponseHandler() {
    synchronized (responseLock) {
      this.responseHandler = null;
    }
  }

  // The wait message appears only after 1 s of waiting and stays for at least 300 ms.
  private void updateProcessing() {
    if (responseHandler != null) {
      // Only one pending recheck exists at a time. Example: waitSince is 10000 and now is 10400,
      // so left is 600 and the indicator appears at 11000. If the last request then finishes at
      // 11100, left is 200 and the indicator hides at 11300.
      handler.removeMessages(Const.Msg.UPDATE_PROCESSING);
      String message = getFirstMessage();
      long now = SystemClock.uptimeMillis();
      long left = 0;
      if (message != null && waitShownAt == 0) {
        left = waitSince + 1000 - now;
      } else if (message == null && waitShownAt != 0) {
        left = waitShownAt + 300 - now;
      }
      if (left > 0) {
        handler.sendEmptyMessageDelayed(Const.Msg.UPDATE_PROCESSING, left);
      } else {
        if (message == null) {
          waitShownAt = 0;
        } else if (waitShownAt == 0) {
          waitShownAt = now;
        }
        responseHandler.setProcessing(message, getCancellable());
      }
    }
  }

  public boolean isWaiting() {
    synchronized (responseLock) {
      return getFirstMessage() != null;
    }
  }

  private void markWaitStart() {
    // The start time is reset only when nothing is already waiting, so adding requests to an
    // ongoing wait does not push back the delay. It is called before the new request is added, so
    // that request is not counted.
    if (getFirstMessage() == null) {
      waitSince = SystemClock.uptimeMillis();
    }
  }

  private String getFirstMessage() {
    // Scans in insertion order and returns the wait message of the first request that is neither
    // cancelled nor quiet. Null means there is nothing to show.
    for (Request r : activeRequestList) {
      if (r.getWaitMessage() != "" && !r.cancelled && !r.isQuiet()) {
        return r.getWaitMessage();
      }
    }
    return null;
  }

  private boolean getCancellable() {
    // The result is true only if every active request is cancellable; an empty list gives true.
    for (Request r : activeRequestList) {
      if (!r.getCancellable()) {
        return false;
      }
    }
    return true;
  }

  public int executeRequest(Request request) {
    synchronized (responseLock) {
      markWaitStart();
      activeRequestList.add(request);
      // The delayed recheck lets the indicator appear if the request is still running after the
      // one-second delay.
      handler.sendEmptyMessageDelayed(Const.Msg.UPDATE_PROCESSING, 1000);
      RequestThread.executeRequest(request, handler);
      return request.id;
    }
  }

  public void executeRequests(Request[] requests) {
    synchronized (responseLock) {
      markWaitStart();
      for (int i = 0; i < requests.length; i++) {
        activeRequestList.add(requests[i]);
      }
      handler.sendEmptyMessageDelayed(Const.Msg.UPDATE_PROCESSING, 1000);
      for (int i = 0; i < requests.length; i++) {
        RequestThread.executeRequest(requests[i], handler);
      }
    }
  }

  protected void onHandleResponse(Response response) {
  }

  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case Const.Msg.UPDATE_PROCESSING:
        updateProcessing();
        break;
      case Const.Msg.RESPONSE:
        synchronized (responseLock) {
          Response response = (Response) msg.obj;
          // The steps run in order: the request's own callback, the onHandleResponse hook, removal
          // from the active list, then an indicator refresh. Only then is the response passed on,
          // and only if the request was not cancelled and the response was not marked processed.
          Request request = response.getRequest();
          request.doResponseCallback(response);
          onHandleResponse((Response) msg.obj);
          activeRequestList.remove(request);
          updateProcessing();
          if (!request.cancelled && !response.isProcessed()) {
            if (!request.isQuiet() && request.isToast()) {
              Utils.getApp().toastShort(request.getToastMessage());
            }
            if (responseHandler != null) {
              responseHandler.onResponse(response);
            } else {
              // The response is kept until registerResponseHandler replays it.
              responseList.add(response);
            }
          }
        }
        break;
      case Const.Msg.BEGIN_UPLOAD:
        if (Utils.getApp() != null) {
          // Snapshots the device-wide counter so that getBytesUploaded reports only traffic since
          // this message.
          tmpTxBytes = Utils.getApp().getTotalTxBytes();
          bytesToUpload = (long) msg.obj;
          uploading = true;
          downloading = false;
        }
        break;
      case Const.Msg.BEGIN_DOWNLOAD:
        if (Utils.getApp() != null) {
          tmpRxBytes = Utils.getApp().getTotalRxBytes();
          bytesToDownload = (long) msg.obj;
          uploading = false;
          downloading = true;
        }
        break;
      case Const.Msg.FINISH_TRANSFER:
        uploading = false;
        downloading = false;
        break;
      default:
        break;
    }
    return true;
  }

  public void cancelAllRequest() {
    synchronized (responseLock) {
      Iterator<Request> iterator = activeRequestList.iterator();
      while (iterator.hasNext()) {
        // Cancelling only sets a flag, and the request stays in the list until its response
        // arrives. getFirstMessage skips cancelled requests, so the indicator can hide at once.
        // The later response is then dropped in handleMessage.
        iterator.next().cancelled = true;
      }
      updateProcessing();
    }
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
  }

  protected void onSaveInstanceState(Bundle outState) {
    outState.putBundle("pl.solnelix.gonetdroid.ACTIVITYVARS", activityVars);
  }

  public void processResponseError(Response response) {
    if (responseHandler != null) {
      responseHandler.onResponseError(response);
    } else {
      Log.logError(response, "Brak kontekstu do wyświetlenia błędu żądania");
    }
  }

  public long getBytesDownloaded() {
    // Before any download message arrives, tmpRxBytes is 0, so this returns the app's whole
    // received total.
    return Utils.getApp().getTotalRxBytes() - tmpRxBytes;
  }

  public long getBytesUploaded() {
    return Utils.getApp().getTotalTxBytes() - tmpTxBytes;
  }

  public long getBytesToDownload() {
    return bytesToDownload;
  }

  public long getBytesToUpload() {
    return bytesToUpload;
  }

  public boolean isDownloading() {
    return downloading;
  }

  public boolean isUploading() {
    return uploading;
  }

  public boolean isDownloadingOrUploading() {
    return downloading || uploading;
  }

  public boolean hasActiveRequests() {
    synchronized (responseLock) {
      return !activeRequestList.isEmpty();
    }
  }

  public Bundle getActivityVars() {
    // The Bundle is created on first use, so callers always get a non-null Bundle to write into.
    if (activityVars == null) {
      activityVars = new Bundle();
    }
    return activityVars;
  }
}
