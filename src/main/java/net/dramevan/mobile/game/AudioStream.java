package net.dramevan.mobile.game;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * The server's audio streams. A playlist address is resolved first ({@link AudioPlaylist}), then
 * played on {@link ExoStreamPlayer}; a stream whose container it can't read is handed to
 * {@link PlainStreamPlayer}. A stream placed in the world is louder the closer the player is.
 * Station names, titles and errors become chat lines.
 */
final class AudioStream {
    private static final String TAG = "urphost";
    /** The colour of the stream's chat lines. */
    static final int LINE_COLOR = 0xFFA9B6FF;
    static final int ERROR_COLOR = 0xFFFF8A8F;

    /** Where the stream's lines go. */
    interface Lines {
        void line(String text, int argb);
    }

    /** A player that streams one address at a time. */
    interface Backend {
        /** What a backend reports, on the thread that created it. */
        interface Events {
            void onPlaying();
            void onEnded();
            /** Recoverable: the stream may play on the other backend. */
            void onError(String message, boolean recoverable);
            void onMeta(String station, String title);
        }

        /** Plays url from positionMs (0 or less: from the start). */
        void start(String url, long positionMs);
        void setVolume(float volume);
        void setPaused(boolean paused);
        /** Where a finite stream stands, or -1 for a live one. */
        long resumePositionMs();
        void release();
    }

    private final Activity activity;
    private final Lines lines;
    private final Supplier<float[]> position;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean enabled = true;
    private boolean background;
    private Backend backend;
    private boolean plain;
    /** Bumped by every play and stop, so late answers for an older stream are dropped. */
    private int generation;
    private String media;
    private float x, y, z, distance;
    private boolean usePos;
    private float volume = -1;

    AudioStream(Activity activity, Lines lines, Supplier<float[]> position) {
        this.activity = activity;
        this.lines = lines;
        this.position = position;
    }

    void setEnabled(boolean on) {
        enabled = on;
        if (!on) stop();
    }

    boolean enabled() {
        return enabled;
    }

    /**
     * Starts a stream, replacing any other. With usePos the stream sits at x, y, z and fades out
     * at dist; announce shows its address in the chat.
     */
    void play(String url, float x, float y, float z, float dist, boolean usePos, boolean announce) {
        stop();
        if (!enabled || url == null || url.trim().isEmpty()) return;
        this.x = x;
        this.y = y;
        this.z = z;
        this.distance = dist;
        this.usePos = usePos;
        if (announce) lines.line("♪ " + url.trim(), LINE_COLOR);
        int gen = generation;
        String address = url.trim();
        new Thread(() -> {
            String found;
            String error = null;
            try {
                found = AudioPlaylist.isWebUrl(address) ? AudioPlaylist.resolve(address) : address;
            } catch (IOException | RuntimeException e) {
                found = null;
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            String resolved = found, why = error;
            handler.post(() -> {
                if (gen != generation) return;
                if (resolved == null) {
                    Log.w(TAG, "audio stream: nothing to play at " + address + (why != null ? ": " + why : ""));
                    lines.line("♪ " + (why != null ? why : address), ERROR_COLOR);
                    return;
                }
                media = resolved;
                begin(false, 0);
            });
        }, "urp-audio").start();
    }

    private void begin(boolean usePlain, long from) {
        plain = usePlain;
        int gen = generation;
        Backend.Events events = new Backend.Events() {
            @Override public void onPlaying() {
                if (gen == generation) Log.i(TAG, "audio stream playing" + (plain ? " (plain)" : ""));
            }
            @Override public void onEnded() {
                if (gen == generation) stop();
            }
            @Override public void onError(String message, boolean recoverable) {
                if (gen != generation) return;
                if (recoverable && !plain) {
                    long at = backend.resumePositionMs();
                    backend.release();
                    backend = null;
                    begin(true, Math.max(0, at));
                    return;
                }
                lines.line("♪ " + message, ERROR_COLOR);
                stop();
            }
            @Override public void onMeta(String station, String title) {
                if (gen != generation) return;
                String s = station != null && !station.isEmpty() ? station : null;
                String t = title != null && !title.isEmpty() ? title : null;
                if (s != null || t != null) {
                    lines.line("♪ " + (s != null && t != null ? s + " — " + t : s != null ? s : t), LINE_COLOR);
                }
            }
        };
        backend = usePlain ? new PlainStreamPlayer(activity, events) : new ExoStreamPlayer(activity, events);
        volume = -1;
        tick();
        backend.setPaused(background);
        backend.start(media, from);
    }

    void stop() {
        generation++;
        if (backend != null) {
            backend.release();
            backend = null;
        }
    }

    /** Sets the volume from the player's distance to the stream; runs on every UI poll. */
    void tick() {
        if (backend == null) return;
        float v = 1f;
        float[] p = usePos ? position.get() : null;
        if (p != null && p.length >= 3 && distance > 0) {
            float dx = p[0] - x, dy = p[1] - y, dz = p[2] - z;
            float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            v = Math.max(0f, 1f - d / distance);
        }
        if (Math.abs(v - volume) < 0.01f) return;
        volume = v;
        backend.setVolume(v);
    }

    void onBackground() {
        background = true;
        if (backend != null) backend.setPaused(true);
    }

    void onForeground() {
        background = false;
        if (backend != null) backend.setPaused(false);
    }
}
