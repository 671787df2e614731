package pl.solnelix.gonetdroid.threads;

import pl.solnelix.gonetdroid.Log;
import pl.solnelix.gonetdroid.interfaces.OnResponseCallback;
import pl.solnelix.gonetdroid.requests.Request;
import pl.solnelix.gonetdroid.requests.RequestPing;
import pl.solnelix.gonetdroid.responses.Response;
import pl.solnelix.gonetdroid.responses.ResponseBoolean;

/**
 * Odpowiada za podtrzymywanie aktywności sesji
 */
public class PingThread extends BaseThread {

    private static long MAX_ERRORS = 200; // dopuszczalna ilość błędów

    private long errorCounter; // ilość błędów pod rząd

    private Request request;

    @Override
    protected void init() {
        errorCounter = 0;

        request = new RequestPing().setResponseThreadCallback(new OnResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if (response.isOK()) {
                    ResponseBoolean rp = (ResponseBoolean) response;

                    if (!rp.getValue()) {
                        // jeśli serwer uznał, że nie jesteśmy zalogowani (albo inne problemy).. wątek jest bezcelowy
                        // zatem wyłączamy go
                        cancel();
                    } else {
                        resetError();
                    }
                } else {
                    addError();
                }
            }
        });
    }

    private void resetError() {
        errorCounter = 0;
    }

    private void addError() {
        errorCounter++;

        // Must exceed MAX_ERRORS, so the 201st consecutive error stops the thread.
        if (errorCounter > MAX_ERRORS) {
            Log.logError(this, "Wstrzymano prac\u0119 w\u0105tku - przekroczono dopuszczaln\u0105 (" + MAX_ERRORS
                    + ") ilo\u015b\u0107 b\u0142\u0119d\u00f3w");

            // wstrzymanie pracy wątku
            cancel();
        }
    }

    /**
     * Główna metoda działania wątku
     */
    @Override
    public void onRun() {
        super.onRun();

        while (running) {
            try {
                // Time left until 302000 ms after the last request of any kind; e.g. a last
                // request 120000 ms ago gives a 182000 ms sleep.
                long time = 302000L - (System.currentTimeMillis() - Request.lastRequest);
                if (time > 0) {
                    sleep(time);
                } else if (System.currentTimeMillis() - Request.lastRequest >= 302000L) {
                    if (running) {
                        // A request that could not be submitted counts as an error, as does a
                        // failed response.
                        if (!RequestThread.executeRequest(request, null)) {
                            addError();
                        }
                        sleep(300000L);
                    }
                }
            } catch (Exception e) {
                // The interrupt from cancel() also lands here; after the 1 s pause the loop sees
                // running is false and ends.
                Log.logError(this, "B\u0142\u0105d w czasie pracy w\u0105tku PingThread " + e.getMessage());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e_) {
                }
            }
        }
    }
}
