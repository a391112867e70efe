/*
 * Stand-in for the separate 32-bit helper app (package Helper32.PACKAGE), which is not part of this
 * project: only its side of what the launcher calls. Its game is a server name it keeps; its files
 * lie in a folder of its own (DIR/files, DIR/reports); its content provider answers Helper32's
 * CALL_* methods and serves reports/NAME.
 *
 *   HelperStandIn helper = HelperStandIn.install(context, dir, versionCode);  // as the installer would
 *   helper.play(intent);             // the ACTION_PLAY intent Play asked for, as its handoff activity gets it
 *   helper.change(name, text);       // a file the player changed in the helper's game
 *   helper.ingame(text);             // its in-game settings
 *   helper.crash(name, text);        // its game crashed, leaving that report
 */
package net.dramevan.mobile.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import net.dramevan.mobile.game.GameSetup;
import net.dramevan.mobile.helper.Helper32;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public final class HelperStandIn extends ContentProvider {
    private File files;
    private File reports;
    /** The server its game runs on, or null when no game runs. */
    private String server;
    private String ingame;
    private String crash;

    /**
     * Installs the helper at [versionCode] with Robolectric's package manager and registers its
     * provider under Helper32.AUTHORITY; it keeps its files under [dir].
     */
    public static HelperStandIn install(Context context, File dir, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = Helper32.PACKAGE;
        info.setLongVersionCode(versionCode);
        Shadows.shadowOf(context.getPackageManager()).installPackage(info);
        HelperStandIn helper = Robolectric.buildContentProvider(HelperStandIn.class).create(Helper32.AUTHORITY).get();
        helper.files = new File(dir, "files");
        helper.reports = new File(dir, "reports");
        helper.files.mkdirs();
        helper.reports.mkdirs();
        return helper;
    }

    /** Starts its game on the setup's server and keeps the handed-over files, stamped now. */
    public void play(Intent intent) throws IOException {
        GameSetup setup = GameSetup.decode(intent.getStringExtra(Helper32.EXTRA_SETUP));
        server = setup.serverHost + ":" + setup.serverPort;
        crash = null;
        Bundle handed = intent.getBundleExtra(Helper32.EXTRA_FILES);
        for (String name : handed.keySet()) {
            write(new File(files, name), handed.getString(name), System.currentTimeMillis());
        }
    }

    /** The player changed [name] in the helper: its text, at a time newer than its last. */
    public void change(String name, String text) throws IOException {
        File file = new File(files, name);
        write(file, text, Math.max(System.currentTimeMillis(), file.lastModified() + 1));
    }

    public void ingame(String text) {
        ingame = text;
    }

    /** Its game crashes: the report [name] is written and named as the crash, and the game is gone. */
    public void crash(String name, String text) throws IOException {
        write(new File(reports, name), text, System.currentTimeMillis());
        crash = name;
        server = null;
    }

    private static void write(File file, String text, long time) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        file.setLastModified(time);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        switch (method) {
            case Helper32.CALL_STATE:
                out.putString(Helper32.KEY_SERVER, server);
                break;
            case Helper32.CALL_DISCONNECT:
                server = null;
                break;
            case Helper32.CALL_FILES:
                File[] kept = files.listFiles();
                String[] names = new String[kept.length];
                String[] texts = new String[kept.length];
                long[] times = new long[kept.length];
                for (int i = 0; i < kept.length; i++) {
                    names[i] = kept[i].getName();
                    texts[i] = read(kept[i]);
                    times[i] = kept[i].lastModified();
                }
                out.putStringArray(Helper32.KEY_NAMES, names);
                out.putStringArray(Helper32.KEY_TEXTS, texts);
                out.putLongArray(Helper32.KEY_TIMES, times);
                out.putString(Helper32.KEY_INGAME, ingame);
                break;
            case Helper32.CALL_COLLECT:
                String[] list = reports.list();
                Arrays.sort(list);
                out.putStringArray(Helper32.KEY_REPORTS, list);
                // The stand-in sends no report itself.
                out.putBooleanArray(Helper32.KEY_SENT, new boolean[list.length]);
                out.putString(Helper32.KEY_CRASH, crash);
                break;
            default:
                return null;
        }
        return out;
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(reports, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
