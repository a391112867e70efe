package net.dramevan.mobile.game;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Keeps the game process alive while the game loads behind the launcher: WarmGameActivity starts
 * it, and the launcher binds to it (WarmStart.keep) so the system ranks the process with the
 * launcher's.
 */
public final class WarmKeeper extends Service {

    /**
     * A plain Binder: the binding alone ties the process to the launcher, and no calls are made on
     * it.
     */
    private final IBinder binder = new Binder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky: a killed game process has nothing left to keep.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
