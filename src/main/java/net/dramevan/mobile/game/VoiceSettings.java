/*
 * Holds the voice chat options as an immutable value and stores them as a Java properties file.
 * Both volumes pass through clamp in the only constructor, so every instance, including the
 * with-copies and whatever load returns, keeps them within 0..200. load reads
 * dataDir/files/voice.properties and falls back to the defaults for each missing or unreadable
 * key. save writes the same four keys through a staging file. applyGain is the audio math that the
 * microphone percentage drives.
 */
package net.dramevan.mobile.game;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/// The player's voice options: on or off, hold or tap to talk, and the
/// microphone and speaker volumes in percent.
public final class VoiceSettings {

    static final String FILE_NAME = "voice.properties";
    private static final String TAG = "urphost";

    public static final int MIN_VOLUME = 0;
    public static final int MAX_VOLUME = 200;
    public static final int VOLUME_STEP = 10;

    public final boolean enabled;
    public final boolean pushToTalk;
    public final int micVolume;
    public final int speakerVolume;

    /**
     * Out-of-range volumes are clamped here, not rejected: a stored 350 becomes 200 and -5 becomes
     * 0.
     */
    public VoiceSettings(boolean enabled, boolean pushToTalk, int micVolume, int speakerVolume) {
        this.enabled = enabled;
        this.pushToTalk = pushToTalk;
        this.micVolume = clamp(micVolume);
        this.speakerVolume = clamp(speakerVolume);
    }

    public static VoiceSettings defaults() {
        return new VoiceSettings(true, true, 100, 100);
    }

    public VoiceSettings withEnabled(boolean value) {
        return new VoiceSettings(value, pushToTalk, micVolume, speakerVolume);
    }

    public VoiceSettings withPushToTalk(boolean value) {
        return new VoiceSettings(enabled, value, micVolume, speakerVolume);
    }

    public VoiceSettings withMicVolume(int value) {
        return new VoiceSettings(enabled, pushToTalk, value, speakerVolume);
    }

    public VoiceSettings withSpeakerVolume(int value) {
        return new VoiceSettings(enabled, pushToTalk, micVolume, value);
    }

    /// One step of the volume controls. Snaps to the grid first so an
    /// off-grid value still walks one multiple per tap, and saturates at the
    /// ends.
    public static int step(int current, int direction) {
        // Example: 73 going up gives 7.3, which rounds to 7, so 70, plus 10 gives 80. 75 going up
        // rounds 7.5 to 8, so 80, plus 10 gives 90. 0 going down gives -10, which clamps to 0.
        int snapped = Math.round(current / (float) VOLUME_STEP) * VOLUME_STEP;
        return clamp(snapped + direction * VOLUME_STEP);
    }

    private static int clamp(int value) {
        return Math.max(MIN_VOLUME, Math.min(MAX_VOLUME, value));
    }

    /// Scale captured PCM by an integer percentage, clamping to int16.
    public static void applyGain(short[] samples, int count, int percent) {
        // At exactly 100 percent the samples are left as they are.
        if (percent == 100) {
            return;
        }
        for (int i = 0; i < count; ++i) {
            // The product is computed as an int, and 32767 times 200 still fits in it. At 200
            // percent a sample of 20000 gives 40000, which clamps to 32767. At 0 percent every
            // sample becomes 0.
            int scaled = samples[i] * percent / 100;
            samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, scaled));
        }
    }

    static File file(String dataDir) {
        return new File(new File(dataDir, "files"), FILE_NAME);
    }

    /**
     * A missing file or a load error gives the defaults as a whole. Otherwise each key falls back
     * on its own. parseBoolean reads any text other than true, in any case, as false.
     */
    public static synchronized VoiceSettings load(String dataDir) {
        VoiceSettings fallback = defaults();
        File file = file(dataDir);
        if (!file.exists()) {
            return fallback;
        }
        Properties stored = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            stored.load(in);
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "Can't read voice settings", e);
            return fallback;
        }
        return new VoiceSettings(
                Boolean.parseBoolean(stored.getProperty("enabled", "true")),
                Boolean.parseBoolean(stored.getProperty("push_to_talk", "true")),
                parse(stored.getProperty("mic_volume"), fallback.micVolume),
                parse(stored.getProperty("speaker_volume"), fallback.speakerVolume));
    }

    public synchronized void save(String dataDir) {
        Properties stored = new Properties();
        stored.setProperty("enabled", Boolean.toString(enabled));
        stored.setProperty("push_to_talk", Boolean.toString(pushToTalk));
        stored.setProperty("mic_volume", Integer.toString(micVolume));
        stored.setProperty("speaker_volume", Integer.toString(speakerVolume));

        File file = file(dataDir);
        // The files directory may not exist yet on first save.
        file.getParentFile().mkdirs();
        // write beside the file, then rename over it
        File staging = new File(file.getPath() + ".tmp");
        // Only the staging file is opened for writing, so a failed write leaves the previous
        // settings file as it was.
        try (OutputStream out = new FileOutputStream(staging)) {
            stored.store(out, "URP Mobile voice chat");
        } catch (IOException e) {
            Log.e(TAG, "Can't save voice settings", e);
            return;
        }
        // A failed rename is only logged, and the new values are not persisted.
        if (!staging.renameTo(file)) {
            Log.e(TAG, "Can't save voice settings: rename failed");
        }
    }

    private static int parse(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            // Whitespace around the number is accepted. Text that is not a number falls back to
            // the default, and the constructor then clamps whatever comes back.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof VoiceSettings)) {
            return false;
        }
        VoiceSettings that = (VoiceSettings) other;
        // This value comparison lets VoiceChat.setSettings return early when nothing changed.
        return enabled == that.enabled && pushToTalk == that.pushToTalk
                && micVolume == that.micVolume && speakerVolume == that.speakerVolume;
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals, so equal settings hash equally.
        return (enabled ? 1 : 0) + (pushToTalk ? 2 : 0) + micVolume * 7 + speakerVolume * 1031;
    }

    @Override
    public String toString() {
        return "voice: " + (enabled ? "on" : "off") + ", "
                + (pushToTalk ? "hold to talk" : "tap to talk")
                + ", mic " + micVolume + "%, speaker " + speakerVolume + "%";
    }
}
