/*
 * Plays a URL as an audio stream through ExoPlayer and reports to an Events callback: playing once
 * ready, ended or error when it stops, and station or title changes from ICY metadata. start
 * resets the per-stream flags and begins playback from a clamped seek position. A single listener
 * then handles state changes, track formats and timed metadata, sending all metadata through take.
 * take keeps the last station and title and calls back only when either changes. The radio flag
 * set by ICY headers changes how a stream's end is reported, and it stays set until the next
 * start.
 */
package net.dramevan.mobile.game;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.metadata.MetadataRenderer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.metadata.icy.IcyHeaders;
import androidx.media3.extractor.metadata.icy.IcyInfo;

// The audio-stream backend on ExoPlayer (Media3).
final class ExoStreamPlayer implements AudioStream.Backend {

    /**
     * Owned by this object; release() frees it and nothing may be called on it afterwards.
     */
    private final ExoPlayer player;
    private final Events events;
    private final DefaultHttpDataSource.Factory http;
    /**
     * Makes onPlaying fire once per start, so READY, then BUFFERING, then READY again reports only
     * the first READY.
     */
    private boolean announcedPlaying;
    /**
     * Set when ICY headers arrive; it makes any later STATE_ENDED an error instead of a normal
     * end.
     */
    private boolean radio;
    /**
     * Station and title as last reported through onMeta; take compares against them to skip
     * repeats.
     */
    private String station;
    private String title;

    ExoStreamPlayer(Context context, Events events) {
        this.events = events;
        final Context app = context.getApplicationContext();

        // Audio only, plus a metadata renderer so ICY station names and stream titles reach take().
        RenderersFactory renderers = (handler, video, audio, text, meta) -> new Renderer[] {
            new MediaCodecAudioRenderer(app, MediaCodecSelector.DEFAULT, handler, audio),
            new MetadataRenderer(meta, handler.getLooper())
        };
        // Waits up to 10 s to connect and 15 s between reads; cross-protocol redirects let an http
        // URL be followed to https and back.
        http = new DefaultHttpDataSource.Factory()
            .setUserAgent("URP Mobile (SA-MP audio stream)")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(10000)
            .setReadTimeoutMs(15000);

        // Lets constant-bitrate streams without a seek index still be seeked.
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory()
            .setConstantBitrateSeekingEnabled(true);

        // The custom renderers factory leaves the player with no video or text renderers at all.
        player = new ExoPlayer.Builder(app, renderers)
            .setMediaSourceFactory(new ProgressiveMediaSource.Factory(http, extractors))
            .build();
        // The false argument means the player does not request or react to audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), false);
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // A duration-less stream that stops after 500 ms gives "stream ended" as an error,
                // while a non-radio file ending at 30 s gives onEnded.
                if (state == Player.STATE_READY && !announcedPlaying) {
                    announcedPlaying = true;
                    events.onPlaying();
                } else if (state == Player.STATE_ENDED) {
                    // A radio stream, or a duration-less one that ended before a second of play,
                    // ending counts as an error; anything else finished normally.
                    if (radio || (player.getDuration() == C.TIME_UNSET
                            && player.getCurrentPosition() < 1000))
                        events.onError("stream ended", false);
                    else events.onEnded();
                }
            }
            @Override public void onTracksChanged(Tracks tracks) {
                // ICY metadata can also arrive on track formats; read it the same way.
                for (Tracks.Group group : tracks.getGroups())
                    for (int i = 0; i < group.length; i++) {
                        Format f = group.getTrackFormat(i);
                        // Formats without metadata carry null and are skipped.
                        if (f.metadata != null) take(f.metadata);
                    }
            }
            @Override public void onMetadata(Metadata metadata) { take(metadata); }
            // Every other code, such as network or decoder failures, is reported with recoverable
            // false; the text is the code name, plus ": " and the message when one exists.
            @Override public void onPlayerError(PlaybackException e) {
                // Only container parsing failures are reported as recoverable.
                boolean recoverable = e.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                    || e.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED;
                events.onError(e.getErrorCodeName()
                    + (e.getMessage() != null ? ": " + e.getMessage() : ""), recoverable);
            }
        });
    }

    private void take(Metadata metadata) {
        // Locals start from the current values, so a batch holding only headers keeps the earlier
        // title; later entries in one batch overwrite earlier ones.
        String station = this.station, title = this.title;
        for (int i = 0; i < metadata.length(); i++) {
            Metadata.Entry entry = metadata.get(i);
            if (entry instanceof IcyHeaders) {
                radio = true;
                IcyHeaders headers = (IcyHeaders) entry;
                // A null name leaves the previous station in place; names are trimmed before
                // comparing.
                if (headers.name != null) station = headers.name.trim();
            } else if (entry instanceof IcyInfo) {
                IcyInfo info = (IcyInfo) entry;
                if (info.title != null) title = info.title.trim();
            }
        }
        // A repeat of the same station and title sends nothing; a change to either sends both.
        if (!same(station, this.station) || !same(title, this.title)) {
            this.station = station;
            this.title = title;
            events.onMeta(station, title);
        }
    }

    /**
     * Null-safe equality: two nulls match, and null never matches a string.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The resets come before the new item so flags and metadata from the previous stream can't
     * affect this one.
     */
    @Override public void start(String url, long seek) {
        announcedPlaying = false;
        radio = false;
        station = null;
        title = null;
        // A negative seek, such as the -1 from resumePositionMs, is clamped to 0, which starts
        // from the beginning.
        player.setMediaItem(MediaItem.fromUri(url), Math.max(0, seek));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    @Override public void setVolume(float volume) { player.setVolume(volume); }

    /**
     * Pausing leaves the item prepared, so unpausing continues from the same position.
     */
    @Override public void setPaused(boolean paused) { player.setPlayWhenReady(!paused); }

    /**
     * Returns -1 for live streams or an unknown duration; start turns that into a start from 0.
     */
    @Override public long resumePositionMs() {
        // Only a non-live item with a known duration has a position worth resuming.
        return player.getDuration() != C.TIME_UNSET && !player.isCurrentMediaItemLive()
            ? player.getCurrentPosition() : -1;
    }

    @Override public void release() { player.release(); }

}
