package net.dramevan.mobile.ui.screens

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import net.dramevan.mobile.game.VoiceSettings
import kotlin.math.sqrt

/**
 * Records a few seconds from the microphone, shows a live level, then plays it back through
 * the speaker with the mic and speaker gain applied, so the player can judge both devices.
 * Runs on the caller's thread; all state is reported back to the caller via plain callbacks.
 */
internal object MicTest {

    /** Sample rate in Hz. */
    private const val RATE = 16000
    /**
     * 3 s at 16000 Hz gives 48000 samples, which is 96000 bytes for the static playback buffer.
     */
    private const val SECONDS = 3

    /** Progress of a test run. */
    enum class State { IDLE, RECORDING, PLAYING, DENIED, FAILED }

    /**
     * Records and plays back the test take. [state] reports the current step, while [level]
     * publishes normalized capture and playback levels.
     */
    fun run(micVolume: Int, speakerVolume: Int, state: (State) -> Unit, level: (Float) -> Unit) {
        val total = RATE * SECONDS
        val pcm = ShortArray(total)
        val minBuf = AudioRecord.getMinBufferSize(
            RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        val rec = try {
            @Suppress("MissingPermission")
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, 2560)
            )
        } catch (e: RuntimeException) {
            state(State.FAILED)
            return
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            state(State.FAILED)
            return
        }

        state(State.RECORDING)
        try {
            rec.startRecording()
            var filled = 0
            while (filled < total) {
                // 20 ms per read keeps the meter lively
                val n = rec.read(pcm, filled, minOf(320, total - filled))
                // A zero or error read ends recording early; the rest of the take stays silent.
                if (n <= 0) break
                // Levels above 1 are possible because the value is not clamped, e.g. an RMS of
                // 16000 gives 2.0.
                level(rms(pcm, filled, n) / 8000f)  // ~ -12 dB FS maps to a full meter
                filled += n
            }
        } finally {
            // stop() can throw if recording never started; release() must still run.
            runCatching { rec.stop() }
            rec.release()
        }

        // Apply both the mic and the speaker gain to the take.
        VoiceSettings.applyGain(pcm, pcm.size, micVolume)
        // Both gains act on the same buffer in sequence, so their effects compound.
        VoiceSettings.applyGain(pcm, pcm.size, speakerVolume)
        state(State.PLAYING)
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(pcm.size * 2)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        try {
            track.write(pcm, 0, pcm.size)
            track.play()
            while (true) {
                Thread.sleep(20)
                val pos = track.playbackHeadPosition
                // The head position is in frames, and for mono that equals the sample index, so it
                // compares directly with total.
                if (pos >= total) break
                // This meters the next 20 ms (320 samples) from the head, ending at the last
                // sample.
                level(rms(pcm, pos, minOf(320, total - pos)) / 8000f)
            }
        } finally {
            runCatching { track.stop() }
            track.release()
        }
        // The meter is reset so it does not keep showing the last playback level.
        level(0f)
        state(State.IDLE)
    }

    /** Overall RMS of a PCM range, for the live meters. */
    fun rms(s: ShortArray, from: Int, n: Int): Float {
        // A zero-length range returns 0 instead of dividing by zero.
        if (n <= 0) return 0f
        var acc = 0.0
        for (i in from until from + n) acc += s[i].toDouble() * s[i]
        return sqrt(acc / n).toFloat()
    }
}
