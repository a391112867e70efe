/*
 * Tells whether this code runs in the game process by checking that the process name ends in
 * ":game". On API 28 and up it asks Application.getProcessName; otherwise, or on null, it reads
 * /proc/self/cmdline.
 */
package net.dramevan.mobile.game;

import android.app.Application;
import android.os.Build;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Определяет, запущен ли код в игровом процессе (имя процесса оканчивается на {@link #SUFFIX}).
 */
public final class GameProcess {

    public static final String SUFFIX = ":game";

    private GameProcess() {}

    public static boolean isCurrent() {
        String name = Build.VERSION.SDK_INT >= 28 ? Application.getProcessName() : null;
        if (name == null) name = cmdline();
        return name != null && name.endsWith(SUFFIX);
    }

    private static String cmdline() {
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            final byte[] buf = new byte[256];
            int n = in.read(buf);
            int i = 0;
            while (i < n && buf[i] != 0) i++;
            return new String(buf, 0, i, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
