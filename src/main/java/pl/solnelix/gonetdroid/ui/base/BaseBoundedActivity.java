/*
 * Binds ServiceWorker while the activity is resumed and unbinds it on pause. Work that needs the
 * worker goes through runInServiceWorker, which runs it at once when connected or queues it until
 * onServiceConnected drains the queue. After login it stores the login and an encrypted password
 * in preferences, clearing widget state when the login changed. It then starts the worker's ping
 * thread and refreshes the notification.
 */
package pl.solnelix.gonetdroid.ui.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.SecurePref;
import pl.solnelix.gonetdroid.Utils;
import pl.solnelix.gonetdroid.services.BaseService;
import pl.solnelix.gonetdroid.services.ServiceWorker;
import pl.solnelix.gonetdroid.widgets.WidgetState;

public class BaseBoundedActivity extends BaseActivity {

  private List<Runnable> toDo;
  private ServiceWorker serviceWorker;
  private boolean serviceWorkerConnected;
  private boolean serviceWorkerBound = false;

  private ServiceConnection serviceWorkerConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      serviceWorker = (ServiceWorker) ((BaseService.LocalBinder) service).getService();
      serviceWorkerConnected = true;
      // Queued tasks run in the order they were added, then the queue is emptied so none runs
      // twice.
      if (toDo != null && toDo.size() > 0) {
        for (Runnable r : toDo) {
          r.run();
        }
        toDo.clear();
      }
      Log.logDebug(this, "ServiceWorker onServiceConnected()");
    }

    public void onServiceDisconnected(ComponentName className) {
      // After a disconnect, new tasks are queued again until the next connection.
      serviceWorker = null;
      serviceWorkerConnected = false;
    }
  };

  void doBindServiceWorker() {
    // The flag keeps repeated onResume calls from binding more than once.
    if (!serviceWorkerBound) {
      bindService(new Intent(this,
          ServiceWorker.class), serviceWorkerConnection, Context.BIND_AUTO_CREATE);
      serviceWorkerBound = true;
    }
  }

  void doUnbindService() {
    if (serviceWorkerBound) {
      unbindService(serviceWorkerConnection);
      serviceWorkerBound = false;
      serviceWorkerConnected = false;
    }
  }

  protected void runInServiceWorker(Runnable runnable) {
    if (serviceWorkerConnected) {
      runnable.run();
    } else {
      if (toDo == null) {
        toDo = new ArrayList<Runnable>(1);
      }
      toDo.add(runnable);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    doBindServiceWorker();
  }

  @Override
  protected void onPause() {
    doUnbindService();
    super.onPause();
  }

  @Override
  protected void onAfterLogin(int sessionId) {
    // editPref and commitPref bracket the edits. The finally block commits even if reading the
    // session or encrypting throws.
    Utils.getApp().editPref();
    try {
      // A null login is compared as an empty string. Any difference from the stored login clears
      // the widget state.
      if (!Utils.ifNull(getSession().getLogin(), "")
          .equals(getPref().getString("pref_notification_login", ""))) {
        WidgetState.clear(this);
      }
      SharedPreferences.Editor e = Utils.getApp().getPrefEditor();
      e.putString("pref_notification_login", getSession().getLogin());
      // The password is Base64-encoded and then passed through SecurePref.encrypt before it is
      // stored.
      e.putString("pref_notification_password",
          SecurePref.encrypt(Utils.toBase64(getSession().getPassword())));
    } finally {
      Utils.getApp().commitPref();
    }
    runInServiceWorker(new Runnable() {
      public void run() {
        // The field is set here, because queued tasks run only after onServiceConnected has
        // assigned serviceWorker.
        serviceWorker.startPingThread();
      }
    });
    refreshNotification(this, getPref(), true);
  }
}
