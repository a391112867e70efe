/*
 * Declares the game client's JNI entry points as static native methods and adds two Java helpers:
 * an HTTP downloader and a tap-feedback hook. httpDownload streams a response into a sibling
 * ".part" file and checks it against a size cap and the declared length. Only then does it rename
 * the file into place, so the target path never receives a body that failed those checks. The
 * class keeps no state and every member is static.
 */
package net.dramevan.mobile.game;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Native entry points of the game client, and Java helpers for it.
final class GameHost {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private GameHost() {}

    // Downloads url to path through a ".part" file. False on a non-200 response, a body larger
    // than maxBytes, a length mismatch or an exception; the ".part" file is always removed.
    static boolean httpDownload(String url, String path, long maxBytes) {
        // The ".part" suffix keeps partial data away from the final path until every check has
        // passed.
        File file = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            // A ClassCastException here, from a URL that isn't HTTP, is caught below and returns
            // false.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "SAMP/0.3");
            // Redirects that HttpURLConnection doesn't follow, and every other status, count as
            // failure.
            if (connection.getResponseCode() != 200) return false;
            // The length is -1 when the server sends none; the early cap check then passes, and
            // the running total in the loop enforces the cap instead.
            long length = connection.getContentLengthLong();
            if (length > maxBytes) return false;
            long total = 0;
            // try-with-resources closes both streams before the finally block runs, including on
            // the early return inside the loop.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                int read;
                // With maxBytes 100, chunks of 64 and 64 reach a total of 128, which returns false
                // before the second chunk is written.
                while ((read = in.read(buffer)) > 0) {
                    total += read;
                    if (total > maxBytes) return false;
                    out.write(buffer, 0, read);
                }
            }
            // A declared length of 1000 with only 900 bytes read counts as a truncated body and
            // fails.
            if (length >= 0 && total != length) return false;
            // The result of the rename is returned; after a successful rename the delete in
            // finally finds nothing at the ".part" path.
            return file.renameTo(new File(path));
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
            // Runs on every exit path, so a failed or rejected download leaves no ".part" file
            // behind.
            file.delete();
        }
    }

    /**
     * Forwards a text-draw press to TapFeedback; it is static, so it can be called without any
     * GameHost instance.
     */
    static void onTextDrawPress() {
        TapFeedback.onPress();
    }

    /**
     * The native methods are bound by JNI to functions in the loaded native library; calling one
     * before that library is loaded throws UnsatisfiedLinkError.
     */
    static native void nativeActionKey();

    static native boolean nativeCancelTextDrawSelect();

    static native void nativeCleanShot(int mode);

    static native void nativeCleoMenu(boolean open);

    static native String[] nativeCleoScripts();

    static native void nativeCleoSetup(String dir, boolean enabled);

    static native void nativeCleoStart(String script);

    static native void nativeClickPlayer(int playerId);

    /**
     * The address, port, name, password and token are passed through unchanged to the native side.
     */
    static native void nativeConnect(String address, int port, String name, String password, String token);

    static native int nativeControlMode();

    static native void nativeCycleWeapon(int direction);

    static native void nativeDialogResponse(int dialogId, boolean accepted, int item, String input);

    static native void nativeDriveBy();

    static native void nativeDriveByFire(boolean firing);

    static native int nativeDriveByState();

    static native void nativeEditFinish(boolean apply);

    static native void nativeEditSet(float[] values);

    static native void nativeEditStopPicking();

    static native void nativeEnterAsPassenger();

    static native boolean nativeGameMenuOpen();

    static native void nativeGyro(float x, float y, int rotation, long timestamp);

    static native boolean nativeInstall(String id, String secret);

    static native void nativeInstallCrashHandler(String dir);

    static native String nativeLastStatus();

    static native void nativeLeave();

    /**
     * Returns an int count or status from native code and makes no check in Java.
     */
    static native int nativeLoadMods(String[] mods, String dir, String gameDir);

    static native int nativeLoadState();

    static native float[] nativeLocalPosition();

    static native void nativeLogNetStats();

    static native boolean nativeMenuOpen();

    static native void nativeOpenGameMap();

    static native void nativeOpenGameSettings();

    static native boolean nativePassengerNear();

    static native void nativePerfFlush();

    static native String nativePerfGpu();

    static native void nativePerfStart(String id, String ver);

    static native String nativePlayerName(int playerId);

    static native String[] nativePollUi();

    static native float[] nativeRadarRect();

    static native void nativeReconnect();

    static native void nativeRequestScores();

    static native void nativeSampMenuExit();

    static native void nativeSampMenuSelect(int item);

    static native void nativeSendText(String text);

    static native void nativeSetAccess(int feature, int level, boolean allowed);

    static native void nativeSetBackground(boolean inBackground);

    static native void nativeSetControls(int[] controls);

    static native void nativeSetDisabledFeatures(String[] features);

    static native void nativeSetExtraKey(int key);

    static native void nativeSetGraphics(int[] settings);

    static native void nativeSetGyro(int horizontal, int vertical, boolean enabled);

    static native void nativeSetLeftRight(int mode);

    static native void nativeSetLook(int horizontal, int vertical, int mode);

    static native void nativeSetLowEnd(boolean lowEnd);

    static native void nativeSetParked(boolean parked);

    static native void nativeSetTouchLayout(String layout);

    static native void nativeSetTracers(boolean enabled);

    static native void nativeSetWarm(boolean warm);

    static native void nativeSetupDownloads();

    static native void nativeSetupTextDraws(float scale, boolean showFps);

    static native boolean nativeShowsLeftRight();

    static native boolean nativeShowsSpace();

    static native void nativeSpaceKey();

    static native int[] nativeStats();

    static native String nativeStatus();

    static native float[] nativeTextDrawAreas();

    static native String nativeTextDrawDump();

    static native String[] nativeTouchWidgetNames(int layout);

    static native float[] nativeTouchWidgets(int layout);

    /**
     * The buffer and its length are passed separately, so the native side reads only the first
     * length samples.
     */
    static native void nativeVoiceCapture(short[] frame, int length);

    static native void nativeVoiceMix(short[] frame, float volume);

    static native void nativeVoiceSetEnabled(boolean enabled);

    /**
     * Each of these returns arrays or strings built by native code; they are not inspected in
     * Java.
     */
    static native int[] nativeVoiceState();

}
