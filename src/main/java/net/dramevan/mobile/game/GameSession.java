package net.dramevan.mobile.game;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Маркер игровой сессии: пока файл session существует, сессия считается живой.
 * В файле лежит адрес сервера.
 */
public final class GameSession {

    private static final String TAG = "urphost";
    private static final String MARKER = "session";

    private GameSession() {}

    /** Пишет маркер с адресом сервера. */
    static void markConnected(Context context, String server) {
        try (FileOutputStream out = new FileOutputStream(marker(context))) {
            // A null server is written as an empty file, so the marker still exists and the
            // session counts as live.
            out.write((server != null ? server : "").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "Can't write the session marker", e);
        }
    }

    static void markEnded(Context context) {
        // The result of delete() is not checked. Deleting an already missing marker is harmless.
        marker(context).delete();
    }

    /** Удаляет маркер сессии. */
    public static void clear(Context context) {
        marker(context).delete();
    }

    /** Адрес сервера текущей сессии, или null, если маркера нет. */
    public static String server(Context context) {
        File m = marker(context);
        if (!m.exists()) return null;
        try {
            return new String(java.nio.file.Files.readAllBytes(m.toPath()),
                    StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            // An empty string means the marker exists but could not be read. It differs from null,
            // which means there is no session. Callers can treat it as a live session with an
            // unknown server.
            return "";   // файл есть, но адрес прочитать не вышло
        }
    }

    private static File marker(Context context) {
        return new File(CrashCapture.dir(context), MARKER);
    }
}
