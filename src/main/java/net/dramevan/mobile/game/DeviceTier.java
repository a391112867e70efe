package net.dramevan.mobile.game;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** How strong the phone is, from its memory and CPU: a score, and whether it is low-end. */
public final class DeviceTier {

    /** Cores whose top clock stays under this are little (efficiency) cores. */
    static final int LITTLE_MHZ = 2000;
    /** Under this score a phone counts as low-end. */
    static final int LOW_END_SCORE = 40;

    private DeviceTier() {}

    public static final class Info {
        public final long totalRamBytes;
        public final int cores;
        /** The fastest core's top clock; 0 when unknown. */
        public final int maxMhz;
        public final boolean littleCoresOnly;
        public final String gpu;

        Info(long totalRamBytes, int cores, int maxMhz, boolean littleCoresOnly, String gpu) {
            this.totalRamBytes = totalRamBytes;
            this.cores = cores;
            this.maxMhz = maxMhz;
            this.littleCoresOnly = littleCoresOnly;
            this.gpu = gpu;
        }

        @Override
        public String toString() {
            return "RAM " + (totalRamBytes >> 20) + " MiB, " + cores + " cores up to "
                    + (maxMhz > 0 ? maxMhz + " MHz" : "? MHz")
                    + (littleCoresOnly ? " (little cores only)" : "")
                    + (gpu != null && !gpu.isEmpty() ? ", GPU " + gpu : "");
        }
    }

    public static Info detect(Context context) {
        // An empty GPU is left out of toString.
        return detect(context, "");
    }

    public static Info detect(Context context, String gpu) {
        ActivityManager am = context.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Without an ActivityManager, totalMem stays 0 and memory adds nothing to the score.
        if (am != null) am.getMemoryInfo(memory);
        int cores = Runtime.getRuntime().availableProcessors();
        int maxMhz = 0;
        // Cores cpu0..cores-1 are read; a core that cannot be read counts 0 and cannot raise the
        // maximum.
        for (int i = 0; i < cores; i++) maxMhz = Math.max(maxMhz, coreMhz(i));
        // Little cores only is claimed only when some clock was read.
        return new Info(memory.totalMem, cores, maxMhz, maxMhz > 0 && maxMhz < LITTLE_MHZ, gpu);
    }

    /** A core's top clock from cpufreq (kHz there); 0 when it can't be read. */
    private static int coreMhz(int core) {
        File f = new File("/sys/devices/system/cpu/cpu" + core + "/cpufreq/cpuinfo_max_freq");
        try {
            // For example, 2841600 kHz gives 2841 MHz. Any failure, such as a missing file, gives
            // 0.
            return (int) (Long.parseLong(new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.US_ASCII).trim()) / 1000);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 0..100: memory up to 8 GiB gives 50, cores up to 8 give 20, the top clock up to 3 GHz gives
     * 30 (an unknown clock counts half); little cores only take 10 off.
     */
    public static int score(Info info) {
        // For example, 6 GiB gives 37.5, 8 cores give 20 and 2400 MHz gives 24, for a score of
        // 81.5, rounded to 82.
        double gib = info.totalRamBytes / (double) (1L << 30);
        double ram = Math.min(gib, 8) / 8 * 50;
        double cpu = Math.min(info.cores, 8) / 8.0 * 20;
        double clock = info.maxMhz > 0 ? Math.min(info.maxMhz, 3000) / 3000.0 * 30 : 15;
        // The deduction can go below zero: no memory, 1 core and 100 MHz give 4 - 10 = -6.
        int score = (int) Math.round(ram + cpu + clock) - (info.littleCoresOnly ? 10 : 0);
        // The result is clamped to 0..100, so the -6 above becomes 0.
        return Math.max(0, Math.min(100, score));
    }

    public static boolean lowEnd(Info info) {
        return score(info) < LOW_END_SCORE;
    }
}
