/*
 * Plays an audio URL through one MediaPlayer at a time. start releases any previous player, sets
 * the source with a User-Agent header and prepares in the background; the prepared callback seeks
 * to the start offset and plays unless paused. Each listener checks that its player is still the
 * current one, so callbacks from a replaced player are dropped. Errors and endings are reported to
 * Events, and a completion without a known duration counts as an error.
 */
package net.dramevan.mobile.game;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;

/**
 * Audio streams through MediaPlayer. Audio-only.
 */
final class PlainStreamPlayer implements AudioStream.Backend {
    private static final String TAG = "urphost";

    private final Context context;
    private final Events events;
    private MediaPlayer player;
    private boolean prepared;
    private boolean paused;
    private long startMs;

    PlainStreamPlayer(Context context, Events events) {
        this.context = context.getApplicationContext();
        this.events = events;
    }

    @Override
    public void start(String url, long startMs) {
        release();
        this.startMs = startMs;
        this.prepared = false;
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        mp.setOnPreparedListener(p -> {
            // Ignores callbacks from a player that a later start or release already replaced.
            if (p != player) return;
            this.prepared = true;
            // Seeks only when a duration is known; a stream reporting zero or negative duration
            // starts from its live point and the offset is skipped.
            if (this.startMs > 0 && p.getDuration() > 0) {
                p.seekTo((int) this.startMs);
            }
            // A pause requested during preparation is held in paused, so playback waits until
            // setPaused(false) starts it.
            if (!paused) p.start();
            events.onPlaying();
        });
        mp.setOnErrorListener((p, what, extra) -> {
            if (p == player) events.onError("MediaPlayer error " + what + "/" + extra, false);
            return true; // handled, no completion callback after it
        });
        mp.setOnCompletionListener(p -> {
            if (p != player) return;
            // A stream with no duration is not expected to finish, so its completion is reported
            // as an error rather than a normal end.
            if (p.getDuration() <= 0) {
                events.onError("stream ended", false);
            } else {
                events.onEnded();
            }
        });
        try {
            mp.setDataSource(context, Uri.parse(url.trim()),
                    Collections.singletonMap("User-Agent", "URP Mobile (SA-MP audio stream)"));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "audio stream: bad source", e);
            events.onError("bad source: " + e.getMessage(), false);
            return;
        }
        // prepares in the background, onPrepared starts playback
        mp.prepareAsync();
    }

    @Override
    public void setVolume(float value) {
        MediaPlayer mp = player;
        if (mp != null) mp.setVolume(value, value);
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
        MediaPlayer mp = player;
        // Before preparation only the flag is stored; onPrepared applies it later.
        if (mp == null || !prepared) return;
        if (paused && mp.isPlaying()) mp.pause();
        else if (!paused && !mp.isPlaying()) mp.start();
    }

    @Override
    public long resumePositionMs() {
        MediaPlayer mp = player;
        // -1 means there is no position to resume from: no player, not prepared yet, or no known
        // duration.
        return (mp != null && prepared && mp.getDuration() > 0) ? mp.getCurrentPosition() : -1;
    }

    @Override
    public void release() {
        MediaPlayer mp = player;
        if (mp == null) return;
        // Cleared before release so that any late callback fails the listeners' current-player
        // check.
        player = null;
        mp.release();
    }
}
