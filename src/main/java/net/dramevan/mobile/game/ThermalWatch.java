/*
 * Turns the device's thermal status into occasional notes for the user. A platform listener and a
 * poll every 30 seconds both feed the latest status into a Decider, and any message it picks is
 * localized and passed to Note. Both run on the main thread, so the shared status field needs no
 * locking. start does nothing below Android Q.
 */
package net.dramevan.mobile.game;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.function.BooleanSupplier;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/** Watches the device's thermal status and posts a note when it runs hot. */
final class ThermalWatch {

    private static final String TAG = "urphost";
    private static final long CHECK_MS = 30_000L;
    private final Activity activity;
    private final Note note;
    /**
     * Read on each evaluation, so the message variant follows its current value.
     */
    private final BooleanSupplier potato;
    private final Decider decider = new Decider();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int status;

    interface Note {
        void say(String text);
    }

    /**
     * Decision logic that takes status and time as arguments and returns a string resource id, or
     * 0 for no note.
     */
    static final class Decider {
        static final int MODERATE = PowerManager.THERMAL_STATUS_MODERATE;
        static final int SEVERE = PowerManager.THERMAL_STATUS_SEVERE;
        static final long MODERATE_FOR_MS = 120_000L;
        static final long EVERY_MS = 600_000L;
        private long moderateSince = -1;
        /**
         * Starts far in the past but only halfway to the minimum, so nowMs - lastNote cannot
         * overflow and the first update that qualifies passes the EVERY_MS check.
         */
        private long lastNote = Long.MIN_VALUE / 2;

        int update(int status, long nowMs, boolean potato) {
            // Dropping below moderate resets the timer, so a later moderate spell must again last
            // the full two minutes.
            if (status < MODERATE) {
                moderateSince = -1;
                return 0;
            }
            if (moderateSince < 0) moderateSince = nowMs;
            // Severe status qualifies at once, moderate only after persisting 120 s. Example:
            // moderate from t=0 gives 0 until t=120000, which returns the warm string. Because
            // lastNote is shared by both levels, the next note waits until t=720000 even if the
            // status rises to severe.
            if (status >= SEVERE || nowMs - moderateSince >= MODERATE_FOR_MS) {
                if (nowMs - lastNote >= EVERY_MS) {
                    lastNote = nowMs;
                    if (status >= SEVERE) {
                        return potato ? R.string.gctl_hot_potato : R.string.gctl_hot;
                    }
                    return potato ? R.string.gctl_warm_potato : R.string.gctl_warm;
                }
            }
            return 0;
        }
    }

    ThermalWatch(Activity activity, Note note, BooleanSupplier potato) {
        this.activity = activity;
        this.note = note;
        this.potato = potato;
    }

    private PowerManager.OnThermalStatusChangedListener listener;
    private boolean running;

    void start() {
        // A second start is ignored, so the listener and the poll are never doubled.
        if (running || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        PowerManager pm = activity.getSystemService(PowerManager.class);
        if (pm == null) return;
        running = true;
        // Seeds status so that the first poll can post a note for a device that is already hot.
        status = pm.getCurrentThermalStatus();
        listener = newStatus -> {
            status = newStatus;
            Log.i(TAG, "thermal status " + newStatus);
            evaluate();
        };
        try {
            pm.addThermalStatusListener(activity.getMainExecutor(), listener);
        } catch (RuntimeException e) {
            Log.w(TAG, "no thermal status", e);
            listener = null;
        }
        handler.post(check);
    }

    void stop() {
        // Clearing running also makes any check that still runs return without posting itself
        // again.
        running = false;
        handler.removeCallbacks(check);
        if (listener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PowerManager pm = activity.getSystemService(PowerManager.class);
            if (pm != null) pm.removeThermalStatusListener(listener);
            listener = null;
        }
    }

    private final Runnable check = new Runnable() {
        @Override public void run() {
            if (!running) return;
            evaluate();
            handler.postDelayed(this, CHECK_MS);
        }
    };

    private void evaluate() {
        int text = decider.update(status, SystemClock.elapsedRealtime(), potato.getAsBoolean());
        if (text != 0) note.say(L10n.s(activity, text));
    }
}
