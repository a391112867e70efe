/*
 * Runs a foreground service that keeps a game session alive in the background, with an ongoing
 * notification that names the server, reopens the game on tap and offers a Disconnect action. Game
 * code calls start() and stop(). update() redraws the notification through the static running
 * instance, which onCreate sets and onDestroy clears. The Disconnect action and swiping the task
 * away both go to disconnectGame, which tries the legacy host first when the saved setup says so
 * and otherwise asks UrpGameActivity. Failures to start are logged and the game continues.
 */
package net.dramevan.mobile.game;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

public final class SessionService extends Service {
    private static final String TAG = "urphost";
    private static final String CHANNEL = "session";
    /**
     * The same id is used by startForeground and update(), so a redraw replaces the service
     * notification in place.
     */
    private static final int NOTIFICATION_ID = 7;
    private static final String EXTRA_SERVER = "server";
    public static final String ACTION_DISCONNECT =
            "net.dramevan.mobile.action.DISCONNECT";

    // the live instance, used by update() to redraw the notification.
    private static volatile SessionService running;

    static void start(Context context, String server) {
        Intent intent = new Intent(context, SessionService.class)
                .putExtra(EXTRA_SERVER, server);
        try {
            context.startForegroundService(intent);
        } catch (RuntimeException e) {
            // let the game continue without a service if that fails for any reason.
            Log.w(TAG, "session: foreground service not started", e);
        }
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, SessionService.class));
    }

    /**
     * Does nothing when no service instance is live or the notification manager is unavailable.
     */
    static void update(String server) {
        SessionService svc = running;
        NotificationManager notifications =
                svc != null ? svc.getSystemService(NotificationManager.class) : null;
        if (notifications != null) {
            notifications.notify(NOTIFICATION_ID, svc.notification(server));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points to this instance, so a newer instance is not lost.
        if (running == this) running = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a second start from the notification button carries the action while running.
        if (intent != null && ACTION_DISCONNECT.equals(intent.getAction())) {
            Log.i(TAG, "session: Disconnect from the notification");
            // Handles the Disconnect tap only; no new notification or startForeground call
            // follows.
            disconnectGame(getApplicationContext());
            return START_NOT_STICKY;
        }
        String server = intent != null ? intent.getStringExtra(EXTRA_SERVER) : null;
        Notification n = notification(server);
        try {
            // On API 34 and later the special-use foreground service type is passed along with the
            // notification.
            if (android.os.Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIFICATION_ID, n,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFICATION_ID, n);
            }
            Log.i(TAG, "session: staying connected to " + server + " in the background");
        } catch (RuntimeException e) {
            Log.w(TAG, "session: foreground service refused", e);
            // When foreground start is refused, the service stops itself rather than staying
            // around without a notification.
            stopSelf();
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    // swiping the app away ends the session.
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "session: app swiped away, disconnecting");
        disconnectGame(getApplicationContext());
    }

    // the legacy host gets the first try when the setup says it is running.
    private static void disconnectGame(Context context) {
        if (legacyGame(context)) {
            try {
                // Stops here only when the legacy host reports that it handled the disconnect;
                // otherwise, or when its class cannot be linked, UrpGameActivity is asked.
                if (LegacyGameActivity.disconnectFromOutside()) return;
            } catch (LinkageError e) {
                Log.w(TAG, "session: older-build host not loadable", e);
            }
        }
        UrpGameActivity.disconnectFromOutside(context);
    }

    private static boolean legacyGame(Context context) {
        GameSetup setup = GameSetup.read(context.getApplicationInfo().dataDir);
        // A missing or unreadable setup counts as not legacy.
        return setup != null && setup.legacy;
    }

    private void ensureChannel() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // This runs for every notification; creating a channel with an existing id only updates
        // its name and description.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, L10n.s(this, R.string.game_session_channel),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(L10n.s(this, R.string.game_session_channel_about));
        channel.setShowBadge(false);
        nm.createNotificationChannel(channel);
    }

    private Notification notification(String server) {
        ensureChannel();
        // Request codes 0 and 1 keep the open and disconnect PendingIntents apart. The open intent
        // targets whichever host activity GameSetup names for the current setup.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent().setClassName(this,
                        GameSetup.runningHost(this, legacyGame(this)))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent disconnect = PendingIntent.getService(this, 1,
                new Intent(this, SessionService.class).setAction(ACTION_DISCONNECT),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_session)
                .setContentTitle(server != null && !server.isEmpty()
                        ? L10n.s(this, R.string.game_session_connected,
                        // a bare latin word flips when the view is rtl.
                        L10n.bidi(this, server))
                        : L10n.s(this, R.string.game_session_connected_any))
                .setContentText(L10n.s(this, R.string.game_session_text))
                .setContentIntent(open)
                .setOngoing(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_SERVICE)
                .addAction(new Notification.Action.Builder(null,
                        L10n.s(this, R.string.game_session_disconnect), disconnect).build());
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            // On API 31 and later this asks for the notification to be shown right away instead of
            // being deferred.
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return b.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }
}
