package net.dramevan.mobile.game;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;

import net.dramevan.mobile.crash.PerfUploader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host end of the native perf recorder: detects the device tier, starts the
 * native timeline with a header of device numbers, and periodically uploads
 * the kept batches while the player's toggle is on.
 */
final class PerfReporter {
    private static final String TAG = "urpperf";

    /** How often pending batches are uploaded. */
    private static final long SEND_EVERY_MS = 10 * 60_000L;
    /** How long to wait for the native side to report the GPU. */
    private static final long GPU_WAIT_MS = 60_000L;
    /** The player's toggle, off keeps nothing and never sends. */
    private static volatile boolean enabled = true;
    /** Device tier verdict at start. */
    private static volatile Boolean lowEnd;

    private static Thread thread;

    private PerfReporter() {
    }

    static synchronized void start(Context context, String server, String gta, boolean on) {
        enabled = on;
        // Calling start again only updates the toggle; the worker thread is started once per
        // process.
        if (thread != null) return;
        Context app = context.getApplicationContext();
        File dir = PerfUploader.dir(app.getFilesDir());
        // Starting with the toggle off clears batches kept from earlier runs.
        if (!on) PerfUploader.clear(dir);
        thread = new Thread(() -> run(app, dir, server, gta), "urp-perf");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /** The settings toggle; turning it off also clears the kept batches. */
    static void setEnabled(Context app, boolean on) {
        // Repeating the current value does nothing, so an off-to-off call does not clear the
        // batches again.
        if (enabled == on) return;
        enabled = on;
        if (!on) PerfUploader.clear(PerfUploader.dir(app.getApplicationContext().getFilesDir()));
    }

    /** The device tier verdict, null until it ran. */
    static Boolean lowEnd() {
        return lowEnd;
    }

    /** Writes out whatever the native recorder holds. */
    static void flush() {
        try {
            GameHost.nativePerfFlush();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "perf natives missing", e);
        }
    }

    private static void run(Context app, File dir, String server, String gta) {
        try {
            // wait for the GPU name, up to the deadline
            String gpu = "";
            long deadline = System.currentTimeMillis() + GPU_WAIT_MS;
            // The GPU name is polled once a second; after 60 s the tier is decided with an empty
            // name.
            while (gpu.isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(1000);
                gpu = GameHost.nativePerfGpu();
                // A null from the native side is treated as not ready yet.
                if (gpu == null) {
                    gpu = "";
                }
            }
            DeviceTier.Info info = DeviceTier.detect(app, gpu);
            lowEnd = DeviceTier.lowEnd(info);
            GameHost.nativeSetLowEnd(lowEnd);
            Log.i(TAG, "perf: " + info + ", score " + DeviceTier.score(info) + (lowEnd ? " (low-end)" : ""));

            GameHost.nativePerfStart(dir.getPath(), header(app, info, server, gta));
            Log.i(TAG, "perf: reports to " + dir + (enabled ? "" : " (off: none kept)"));

            long lastSend = System.currentTimeMillis();
            while (true) {
                Thread.sleep(60_000);
                // While the toggle is off, the timer keeps running but nothing is sent; turning it
                // back on sends at the next check once 10 minutes have passed.
                if (!enabled) continue;
                if (System.currentTimeMillis() - lastSend < SEND_EVERY_MS) continue;
                lastSend = System.currentTimeMillis();
                // At most 3 batches are sent per round, so a backlog drains over several 10-minute
                // rounds.
                int done = PerfUploader.uploadPending(dir, 3);
                if (done > 0) Log.i(TAG, "perf: " + done + " batch(es) sent");
            }
        } catch (InterruptedException e) {
            // Interrupt ends the loop for good and the flag is restored; nothing restarts the
            // thread, because thread stays non-null.
            Thread.currentThread().interrupt();
        } catch (UnsatisfiedLinkError | RuntimeException e) {
            Log.e(TAG, "perf reports stopped", e);
        }
    }

    /**
     * The batch header: app, device and screen numbers plus the server and game
     * version strings, as JSON object members without the surrounding braces.
     */
    static String header(Context app, DeviceTier.Info info, String server, String gta) {
        org.json.JSONObject h = new org.json.JSONObject();
        try {
            h.put("v", 1); // header schema version
            h.put("app", "0.41.5");
            h.put("vc", 100);
            h.put("test", false);
            h.put("dev", (Build.MANUFACTURER + " " + Build.MODEL).trim());
            h.put("sdk", Build.VERSION.SDK_INT);
            // Bytes shifted down to MiB, for example 4294967296 >> 20 = 4096.
            h.put("ram", info.totalRamBytes >> 20);
            h.put("cores", info.cores);
            h.put("mhz", info.maxMhz);
            h.put("small", info.littleCoresOnly);
            h.put("tier", DeviceTier.score(info));
            h.put("low", DeviceTier.lowEnd(info));
            h.put("hz", Math.round(DisplayRate.maxRefresh(app)));
            // screen size, long side first
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            // Without a window service, w and h are left out of the header.
            if (wm != null) {
                wm.getDefaultDisplay().getRealMetrics(dm);
                h.put("w", Math.max(dm.widthPixels, dm.heightPixels));
                h.put("h", Math.min(dm.widthPixels, dm.heightPixels));
            }
            h.put("gtav", gta != null ? gta : "");
            h.put("srv", server != null ? server : "");
        } catch (JSONException e) {
            Log.e(TAG, "perf header", e);
        }
        // strip the braces, only the members are passed on
        String s = h.toString();
        // For example {"v":1,"app":"0.41.5"} becomes "v":1,"app":"0.41.5", so the native side can
        // splice it into its own object.
        return s.length() >= 2 ? s.substring(1, s.length() - 1) : "";
    }
}
