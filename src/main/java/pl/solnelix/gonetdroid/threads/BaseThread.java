/*
 * Gives threads a common lifecycle: run() calls the overridable onRun() hook, which subclasses
 * loop in while the volatile running flag stays true. The static startThread builds a subclass
 * reflectively, calls init() and then start(), and returns null if anything fails. cancel() and
 * stopThread end a thread by clearing the flag and interrupting it.
 */
package pl.solnelix.gonetdroid.threads;

import pl.solnelix.gonetdroid.Log;

/**
 * Bazowy model wątku
 */
public class BaseThread extends Thread {

    /**
     * cancel() clears this from another thread; volatile makes that write visible to a loop
     * polling it.
     */
    protected volatile boolean running = true;

    public BaseThread() {
        super();
        setName(getClass().getSimpleName());
        Log.logInfo(this, "Thread started " + getClass().getSimpleName());
    }

    protected void init() {
        Log.logInfo(this, "Thread init " + getClass().getSimpleName() + " " + getId());
    }

    @Override
    public void run() {
        super.run();
        onRun();
        Log.logInfo(this, "Thread destroyed " + getClass().getSimpleName() + " " + getId());
    }

    protected void onRun() {
    }

    /**
     * Anuluje działanie wątku
     */
    public void cancel() {
        running = false;
        // Interrupting wakes a thread blocked in sleep or wait, so it rechecks running promptly.
        interrupt();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Metoda uruchamiająca Thread
     */
    public static BaseThread startThread(Class threadClass) {
        BaseThread result = null;

        try {
            Log.logInfo(null, "Starting " + threadClass.getSimpleName());
            // Needs a public no-argument constructor; otherwise the exception is caught and null
            // is returned.
            result = (BaseThread) threadClass.getConstructor().newInstance();
            if (result != null) {
                // init() runs on the caller's thread before start(), so state it sets is ready
                // when onRun() begins.
                result.init();

                // uruchamianie wątków
                result.start();
            }
        } catch (Exception e) {
            Log.logError(null, "B\u0142\u0105d w czasie uruchamiania w\u0105tku: " + e.getMessage());
            result = null;
        }

        return result;
    }

    /**
     * Metoda zatrzymująca wątek
     */
    public static void stopThread(BaseThread thread) {
        if (thread != null) {
            Log.logInfo(null, "Stopping " + thread.getClass().getSimpleName());
            try {
                thread.cancel();
                thread.interrupt();

            } catch (Exception e) {
            }
        }
    }
}
