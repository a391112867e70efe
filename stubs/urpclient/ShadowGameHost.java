// Stand-in for the natives of net.dramevan.mobile.game.GameHost, which the game engine and the
// project's library "urpclient" answer (neither can be had here): a Robolectric shadow that hands
// each call to the engine stand-in, urpclient.Engine. Calls that only read state several times a
// second are answered without being recorded.
package urpclient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs these static methods in place of GameHost's natives, and all state they read or
 * change lives in urpclient.Engine. Most commands only log their name and arguments with
 * Engine.record, while connect, leave, reconnect, CLEO setup and voice enabling also pass on to
 * Engine methods that change its state. Queries return Engine fields or method results; the
 * position, stats, text-draw areas and touch-widget arrays are cloned, so a caller editing them
 * leaves Engine's copies unchanged, whereas the radar array is handed out as it is. Several
 * answers are fixed rather than computed: nativeInstall always gives true, nativeLoadMods gives
 * the number of mods passed, nativeTextDrawDump gives an empty string and nativePerfGpu a constant
 * label. nativeVoiceCapture logs only the two lengths, not the samples. nativeVoiceMix fills the
 * frame with silence and sleeps about 20 ms, which paces a mixing loop without producing sound.
 */
@Implements(className = "net.dramevan.mobile.game.GameHost")
public class ShadowGameHost {

    @Implementation
    protected static void nativeActionKey() {
        Engine.record("nativeActionKey");
    }

    @Implementation
    protected static boolean nativeCancelTextDrawSelect() {
        Engine.record("nativeCancelTextDrawSelect");
        return Engine.cancelTextDrawSelect();
    }

    @Implementation
    protected static void nativeCleanShot(int mode) {
        Engine.record("nativeCleanShot", mode);
    }

    @Implementation
    protected static void nativeCleoMenu(boolean open) {
        Engine.record("nativeCleoMenu", open);
    }

    @Implementation
    protected static String[] nativeCleoScripts() {
        return Engine.cleoScripts();
    }

    @Implementation
    protected static void nativeCleoSetup(String dir, boolean enabled) {
        Engine.record("nativeCleoSetup", dir, enabled);
        Engine.cleo(dir);
    }

    @Implementation
    protected static void nativeCleoStart(String script) {
        Engine.record("nativeCleoStart", script);
    }

    @Implementation
    protected static void nativeClickPlayer(int playerId) {
        Engine.record("nativeClickPlayer", playerId);
    }

    @Implementation
    protected static void nativeConnect(String address, int port, String name, String password, String token) {
        Engine.record("nativeConnect", address, port, name, password, token);
        Engine.connect(address, port);
    }

    @Implementation
    protected static int nativeControlMode() {
        return Engine.controlMode;
    }

    @Implementation
    protected static void nativeCycleWeapon(int direction) {
        Engine.record("nativeCycleWeapon", direction);
    }

    @Implementation
    protected static void nativeDialogResponse(int dialogId, boolean accepted, int item, String input) {
        Engine.record("nativeDialogResponse", dialogId, accepted, item, input);
    }

    @Implementation
    protected static void nativeDriveBy() {
        Engine.record("nativeDriveBy");
    }

    @Implementation
    protected static void nativeDriveByFire(boolean firing) {
        Engine.record("nativeDriveByFire", firing);
    }

    @Implementation
    protected static int nativeDriveByState() {
        return Engine.driveBy;
    }

    @Implementation
    protected static void nativeEditFinish(boolean apply) {
        Engine.record("nativeEditFinish", apply);
    }

    @Implementation
    protected static void nativeEditSet(float[] values) {
        Engine.record("nativeEditSet", values);
    }

    @Implementation
    protected static void nativeEditStopPicking() {
        Engine.record("nativeEditStopPicking");
    }

    @Implementation
    protected static void nativeEnterAsPassenger() {
        Engine.record("nativeEnterAsPassenger");
    }

    @Implementation
    protected static boolean nativeGameMenuOpen() {
        return Engine.gameMenuOpen;
    }

    @Implementation
    protected static void nativeGyro(float x, float y, int rotation, long timestamp) {
        Engine.record("nativeGyro", x, y, rotation, timestamp);
    }

    @Implementation
    protected static boolean nativeInstall(String id, String secret) {
        Engine.record("nativeInstall", id, secret);
        return true;
    }

    @Implementation
    protected static void nativeInstallCrashHandler(String dir) {
        Engine.record("nativeInstallCrashHandler", dir);
    }

    @Implementation
    protected static String nativeLastStatus() {
        return Engine.lastStatus();
    }

    @Implementation
    protected static void nativeLeave() {
        Engine.record("nativeLeave");
        Engine.leave();
    }

    @Implementation
    protected static int nativeLoadMods(String[] mods, String dir, String gameDir) {
        Engine.record("nativeLoadMods", mods, dir, gameDir);
        return mods.length;
    }

    @Implementation
    protected static int nativeLoadState() {
        return Engine.loadState();
    }

    @Implementation
    protected static float[] nativeLocalPosition() {
        return Engine.position.clone();
    }

    @Implementation
    protected static void nativeLogNetStats() {
        Engine.record("nativeLogNetStats");
    }

    @Implementation
    protected static boolean nativeMenuOpen() {
        return Engine.menuOpen;
    }

    @Implementation
    protected static void nativeOpenGameMap() {
        Engine.record("nativeOpenGameMap");
    }

    @Implementation
    protected static void nativeOpenGameSettings() {
        Engine.record("nativeOpenGameSettings");
    }

    @Implementation
    protected static boolean nativePassengerNear() {
        return Engine.passengerNear;
    }

    @Implementation
    protected static void nativePerfFlush() {
        Engine.record("nativePerfFlush");
    }

    @Implementation
    protected static String nativePerfGpu() {
        return "urpclient stand-in (no GPU)";
    }

    @Implementation
    protected static void nativePerfStart(String id, String ver) {
        Engine.record("nativePerfStart", id, ver);
    }

    @Implementation
    protected static String nativePlayerName(int playerId) {
        return Engine.talking.get(playerId);
    }

    @Implementation
    protected static String[] nativePollUi() {
        return Engine.pollUi();
    }

    @Implementation
    protected static float[] nativeRadarRect() {
        return Engine.radar;
    }

    @Implementation
    protected static void nativeReconnect() {
        Engine.record("nativeReconnect");
        Engine.reconnect();
    }

    @Implementation
    protected static void nativeRequestScores() {
        Engine.record("nativeRequestScores");
    }

    @Implementation
    protected static void nativeSampMenuExit() {
        Engine.record("nativeSampMenuExit");
    }

    @Implementation
    protected static void nativeSampMenuSelect(int item) {
        Engine.record("nativeSampMenuSelect", item);
    }

    @Implementation
    protected static void nativeSendText(String text) {
        Engine.record("nativeSendText", text);
    }

    @Implementation
    protected static void nativeSetAccess(int feature, int level, boolean allowed) {
        Engine.record("nativeSetAccess", feature, level, allowed);
    }

    @Implementation
    protected static void nativeSetBackground(boolean inBackground) {
        Engine.record("nativeSetBackground", inBackground);
    }

    @Implementation
    protected static void nativeSetControls(int[] controls) {
        Engine.record("nativeSetControls", controls);
    }

    @Implementation
    protected static void nativeSetDisabledFeatures(String[] features) {
        Engine.record("nativeSetDisabledFeatures", features);
    }

    @Implementation
    protected static void nativeSetExtraKey(int key) {
        Engine.record("nativeSetExtraKey", key);
    }

    @Implementation
    protected static void nativeSetGraphics(int[] settings) {
        Engine.record("nativeSetGraphics", settings);
    }

    @Implementation
    protected static void nativeSetGyro(int horizontal, int vertical, boolean enabled) {
        Engine.record("nativeSetGyro", horizontal, vertical, enabled);
    }

    @Implementation
    protected static void nativeSetLeftRight(int mode) {
        Engine.record("nativeSetLeftRight", mode);
    }

    @Implementation
    protected static void nativeSetLook(int horizontal, int vertical, int mode) {
        Engine.record("nativeSetLook", horizontal, vertical, mode);
    }

    @Implementation
    protected static void nativeSetLowEnd(boolean lowEnd) {
        Engine.record("nativeSetLowEnd", lowEnd);
    }

    @Implementation
    protected static void nativeSetParked(boolean parked) {
        Engine.record("nativeSetParked", parked);
    }

    @Implementation
    protected static void nativeSetTouchLayout(String layout) {
        Engine.record("nativeSetTouchLayout", layout);
    }

    @Implementation
    protected static void nativeSetTracers(boolean enabled) {
        Engine.record("nativeSetTracers", enabled);
    }

    @Implementation
    protected static void nativeSetWarm(boolean warm) {
        Engine.record("nativeSetWarm", warm);
    }

    @Implementation
    protected static void nativeSetupDownloads() {
        Engine.record("nativeSetupDownloads");
    }

    @Implementation
    protected static void nativeSetupTextDraws(float scale, boolean showFps) {
        Engine.record("nativeSetupTextDraws", scale, showFps);
    }

    @Implementation
    protected static boolean nativeShowsLeftRight() {
        return Engine.showsLeftRight;
    }

    @Implementation
    protected static boolean nativeShowsSpace() {
        return Engine.showsSpace;
    }

    @Implementation
    protected static void nativeSpaceKey() {
        Engine.record("nativeSpaceKey");
    }

    @Implementation
    protected static int[] nativeStats() {
        return Engine.stats.clone();
    }

    @Implementation
    protected static String nativeStatus() {
        return Engine.statusLine();
    }

    @Implementation
    protected static float[] nativeTextDrawAreas() {
        return Engine.textDrawAreas.clone();
    }

    @Implementation
    protected static String nativeTextDrawDump() {
        Engine.record("nativeTextDrawDump");
        return "";
    }

    @Implementation
    protected static String[] nativeTouchWidgetNames(int layout) {
        Engine.record("nativeTouchWidgetNames", layout);
        return Engine.widgetNames.clone();
    }

    @Implementation
    protected static float[] nativeTouchWidgets(int layout) {
        Engine.record("nativeTouchWidgets", layout);
        return Engine.widgets.clone();
    }

    @Implementation
    protected static void nativeVoiceCapture(short[] frame, int length) {
        Engine.record("nativeVoiceCapture", length, frame.length);
    }

    @Implementation
    protected static void nativeVoiceMix(short[] frame, float volume) {
        java.util.Arrays.fill(frame, (short) 0);
        try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    @Implementation
    protected static void nativeVoiceSetEnabled(boolean enabled) {
        Engine.record("nativeVoiceSetEnabled", enabled);
        Engine.voice(enabled);
    }

    @Implementation
    protected static int[] nativeVoiceState() {
        return Engine.voiceState();
    }
}
