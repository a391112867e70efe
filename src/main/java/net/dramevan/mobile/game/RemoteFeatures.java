package net.dramevan.mobile.game;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.dramevan.mobile.Hosts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Features the server switches off, kept in files/features_off.txt, one
 * name a line, so the game process reads them without asking the network.
 */
public final class RemoteFeatures {
    private static final String TAG = "urpgame";

    /** The feature server: one address for every caller. */
    public static final String BASE = "https://launcher-server.example";

    public static final String FILE = "features_off.txt";

    private static final int TIMEOUT_MS = 15_000;

    private RemoteFeatures() {
    }

    /** The switched-off feature names; none when the file is missing or unreadable. */
    public static List<String> load(String dataDir) {
        List<String> off = new ArrayList<>();
        // This is the app's files directory, the same place refresh() writes.
        File file = new File(new File(dataDir, "files"), FILE);
        if (!file.isFile()) return off;
        try (InputStream in = new FileInputStream(file)) {
            // trim() also drops a trailing "\r". Blank lines are skipped.
            for (String line : new String(readAll(in), StandardCharsets.UTF_8).split("\n")) {
                String name = line.trim();
                if (!name.isEmpty()) off.add(name);
            }
        } catch (IOException e) {
            Log.e(TAG, "Can't read " + file, e);
        }
        return off;
    }

    /**
     * Asks [baseUrl]/api/features for the names switched off for app version
     * [version] ({"off": [names]}) and stores them. Any failure keeps the last list.
     */
    public static void refresh(Context context, String baseUrl, int version) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(
                    Hosts.url(baseUrl + "/api/features?version=" + version)).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            String body;
            try {
                // A status other than 200 leaves the stored file as it was.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "features: HTTP " + conn.getResponseCode());
                    return;
                }
                try (InputStream in = conn.getInputStream()) {
                    body = new String(readAll(in), StandardCharsets.UTF_8);
                }
            } finally {
                conn.disconnect();
            }
            // A body without an "off" array stores an empty list, so every feature counts as on. A
            // body that is not a JSON object throws and keeps the old file.
            JSONArray names = new JSONObject(body).optJSONArray("off");
            StringBuilder text = new StringBuilder();
            for (int i = 0; names != null && i < names.length(); i++) {
                String name = names.optString(i).trim();
                // Only names the settings check accepts are kept.
                if (name.matches("[a-z0-9_]+")) text.append(name).append('\n');
            }
            File file = new File(context.getFilesDir(), FILE);
            // Writing to ".part" and then renaming means the game never reads a half-written file.
            // If the rename fails, the old file stays.
            File tmp = new File(file.getPath() + ".part");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(text.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(file)) Log.e(TAG, "Can't replace " + file);
        } catch (IOException | JSONException | RuntimeException e) {
            Log.w(TAG, "features not refreshed", e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads until read() returns 0 or -1.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
