package net.dramevan.mobile.game;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/// The Android half of voice chat: the microphone with its audio effects, the
/// speaker, the talk buttons and the "who is talking" list.
///
/// Two threads:
///
///   * the MIC loop reads 20 ms of audio, applies the user's gain, and hands
///     the frame to the engine together with the current talk flags
///   * the SPEAKER loop asks the engine to mix everybody's frames into one
///     buffer and writes it to the output
///
/// The speaker runs while the engine is linked, voice is enabled and we are in
/// front; the mic runs while the user talks and stops a second after that.
final class VoiceChat {

    interface Host {
        void notice(String text);
    }

    private static final String TAG = "urpvoice";
    static final int PERMISSION_REQUEST = 7301;

    // the engine works in 16 kHz / 20 ms frames of 16-bit mono
    static final int RATE = 16_000;
    static final int FRAME = RATE / 50;

    // flags from the engine
    static final int NEAR = 1;
    static final int RADIO = 2;
    static final int STATE_NONE = 0;
    static final int STATE_OFF = 1;
    static final int STATE_LINKING = 2;
    static final int STATE_ON = 3;

    private final Activity activity;
    private final Host host;
    private final Handler handler = new Handler(Looper.getMainLooper());

    // the buttons, rendered by the key column like any binding
    private final KeyButton talkKey;
    private final KeyButton radioKey;
    private final LinearLayout speakerList;
    private KeyColumn keys;

    private VoiceSettings settings;
    private int state = STATE_NONE;
    private int radio = 0;
    private boolean nativeOk = true;
    private boolean askedPermission = false;

    // what the user is asking for: bit 0 = near, bit 1 = radio. Tap-to-talk
    // toggles it, push-to-talk holds it. It is zero whenever we are not usable.
    private volatile int flags = 0;
    private boolean toggledNear = false;
    private boolean toggledRadio = false;

    // the mic stops once no flags have been set for a second
    private volatile long lastTalkAt = 0;

    private volatile boolean micRunning = false;
    private volatile boolean speakerRunning = false;
    private volatile boolean background = false;
    private volatile int micGen = 0;
    private volatile int speakerGen = 0;
    private Thread micThread;
    private Thread speakerThread;

    // speaker list state, to re-render only when it changes
    private String shownSpeakers = "";

    VoiceChat(Activity activity, Host host, VoiceSettings settings) {
        this.activity = activity;
        this.host = host;
        this.settings = settings;

        talkKey = new KeyButton(activity, "\u0001mic");
        radioKey = new KeyButton(activity, "\u0001radio");
        talkKey.setOnTouchListener((view, event) -> onKey(view, event, NEAR));
        radioKey.setOnTouchListener((view, event) -> onKey(view, event, RADIO));

        speakerList = new LinearLayout(activity);
        speakerList.setOrientation(LinearLayout.VERTICAL);
        speakerList.setClickable(false);
        speakerList.setFocusable(false);

        try {
            GameHost.nativeVoiceSetEnabled(settings.enabled);
        } catch (UnsatisfiedLinkError error) {
            nativeOk = false;
            Log.e(TAG, "Voice natives missing", error);
        }
    }

    void setKeys(KeyColumn keys) {
        this.keys = keys;
    }

    KeyButton talkKey() {
        return talkKey;
    }

    KeyButton radioKey() {
        return radioKey;
    }

    /// Add the "who is talking" list over the 3D view and start polling.
    void attach(FrameLayout playLayout) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = Ui.dp(activity, 8);
        playLayout.addView(speakerList, params);
        handler.post(poll);
    }

    VoiceSettings settings() {
        return settings;
    }

    void setSettings(VoiceSettings settings) {
        if (settings.equals(this.settings)) {
            return;
        }
        boolean was = this.settings.enabled;
        this.settings = settings;
        if (nativeOk && was != settings.enabled) {
            GameHost.nativeVoiceSetEnabled(settings.enabled);
        }
        if (!settings.enabled || settings.pushToTalk) {
            toggledNear = toggledRadio = false;
            setFlags(0);
        }
        update();
    }

    /// Called when the app goes to or comes back from the background.
    void setBackground(boolean background) {
        this.background = background;
        if (background) {
            // drop any talk request and give back the audio devices
            toggledNear = toggledRadio = false;
            setFlags(0);
            stopMic();
            stopSpeaker();
        } else {
            update();
        }
    }

    void release() {
        handler.removeCallbacks(poll);
        setFlags(0);
        stopMic();
        stopSpeaker();
    }

    /// The permission dialog was answered.
    void onPermission(boolean granted) {
        if (!granted) {
            host.notice(L10n.s(activity, R.string.game_voice_allow_mic));
        }
    }

    // ── keys ─────────────────────────────────────────────────────────────────

    private boolean onKey(View view, MotionEvent event, int flag) {
        KeyButton key = (KeyButton) view;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                key.setPressedLook(true);
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                if (!micAllowed()) {
                    return true;
                }
                if (settings.pushToTalk) {
                    setFlags(flags | flag);
                } else if (flag == NEAR) {
                    toggledNear = !toggledNear;
                    setFlags((toggledNear ? NEAR : 0) | (toggledRadio ? RADIO : 0));
                } else {
                    toggledRadio = !toggledRadio;
                    setFlags((toggledNear ? NEAR : 0) | (toggledRadio ? RADIO : 0));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                key.setPressedLook(false);
                if (settings.pushToTalk) {
                    setFlags(flags & ~flag);
                }
                return true;
            default:
                return true;
        }
    }

    private boolean micAllowed() {
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Ask the first time; once the system stops showing the dialog,
        // explain instead.
        if (!askedPermission || activity
                .shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            askedPermission = true;
            activity.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO},
                    PERMISSION_REQUEST);
        } else {
            host.notice(L10n.s(activity, R.string.game_voice_allow_mic));
        }
        return false;
    }

    private void setFlags(int value) {
        // nothing is sent unless voice is on and we are in front
        int usable = (state == STATE_ON && settings.enabled && !background) ? value : 0;
        // and without a walkie-talkie there is no radio flag
        if (radio == 0) {
            usable &= ~RADIO;
        }
        flags = usable;
        talkKey.setLive((usable & NEAR) != 0);
        radioKey.setLive((usable & RADIO) != 0);
        if (usable != 0) {
            lastTalkAt = SystemClock.uptimeMillis();
            startMic();
        }
    }

    // ── polling ──────────────────────────────────────────────────────────────

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            update();
            handler.postDelayed(this, 250);
        }
    };

    private void update() {
        int[] raw = null;
        if (nativeOk) {
            try {
                raw = GameHost.nativeVoiceState();
            } catch (UnsatisfiedLinkError error) {
                nativeOk = false;
            }
        }
        if (raw == null) {
            raw = fakeState;
        }
        if (raw == null || raw.length < 3) {
            return;
        }

        int newState = raw[0];
        int newRadio = raw[1];
        if (newState != state) {
            Log.i(TAG, "voice state " + state + " -> " + newState);
            if (newState == STATE_ON && state != STATE_ON) {
                host.notice(settings.pushToTalk
                        ? L10n.s(activity, R.string.game_voice_on_hold)
                        : L10n.s(activity, R.string.game_voice_on_tap));
            }
        }
        state = newState;
        radio = newRadio;

        if (state != STATE_ON && flags != 0) {
            setFlags(0);
        }

        if (keys != null) {
            keys.setAvailable("talk", talkAvailable());
            keys.setAvailable("radio", radioAvailable());
        }

        if (nativeOk && state >= STATE_LINKING && settings.enabled && !background) {
            // listening does not need the microphone permission
            startSpeaker();
        } else {
            stopSpeaker();
        }

        updateSpeakers(raw);
    }

    boolean talkAvailable() {
        return state >= STATE_LINKING && settings.enabled;
    }

    boolean radioAvailable() {
        return state == STATE_ON && settings.enabled && radio != 0;
    }

    // ── speaker list ─────────────────────────────────────────────────────────

    private void updateSpeakers(int[] raw) {
        StringBuilder key = new StringBuilder();
        List<String> labels = new ArrayList<>();
        // after the header, the engine lists (player id, flags) pairs
        for (int i = 3; i + 1 < raw.length; i += 2) {
            int id = raw[i];
            int flagsOfPeer = raw[i + 1];
            key.append(id).append(':').append(flagsOfPeer).append(',');

            String name;
            try {
                name = GameHost.nativePlayerName(id);
            } catch (UnsatisfiedLinkError error) {
                name = fakeNames != null && fakeNames.containsKey(id) ? fakeNames.get(id) : "";
            }
            if (name == null || name.isEmpty()) {
                name = L10n.s(activity, R.string.game_voice_player, Integer.toString(id));
            }
            String origin = (flagsOfPeer & RADIO) != 0
                    ? L10n.s(activity, R.string.game_voice_radio) + "  " : "";
            labels.add(origin + name.replace('_', ' ') + " (" + id + ")");
        }
        if ((flags & NEAR) != 0) {
            labels.add(0, L10n.s(activity, R.string.game_voice_you));
            key.append("me");
        }

        String shown = key.toString();
        if (shown.equals(shownSpeakers)) {
            return;
        }
        shownSpeakers = shown;

        speakerList.removeAllViews();
        for (int i = 0; i < Math.min(labels.size(), 5); i++) {
            TextView row = Ui.text(activity, "\u25CF  " + labels.get(i), 12,
                    Ui.TEXT, Ui.BOLD);
            row.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 3), Ui.dp(activity, 12),
                    Ui.dp(activity, 3));
            row.setBackground(Ui.rounded(0x99101319, Ui.dp(activity, 12)));
            row.setTextColor(0xFFFFFFFF);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.topMargin = Ui.dp(activity, 3);
            speakerList.addView(row, lp);
        }
        if (labels.size() > 5) {
            TextView more = Ui.text(activity, L10n.p(activity, R.plurals.game_voice_more,
                            labels.size() - 5, labels.size() - 5),
                    11, Ui.TEXT_MUTED, Ui.BOLD);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            speakerList.addView(more, lp);
        }
    }

    // ── microphone ───────────────────────────────────────────────────────────

    private synchronized void startMic() {
        if (micRunning) {
            return;
        }
        micRunning = true;
        int generation = ++micGen;
        micThread = new Thread(() -> micLoop(generation), "urp-voice-mic");
        micThread.start();
    }

    private synchronized void stopMic() {
        micRunning = false;
        micGen++;
        micThread = null;
    }

    private void micLoop(int generation) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        int bufferSize = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(bufferSize, FRAME * 2 * 4));
        } catch (RuntimeException error) {
            Log.e(TAG, "Can't open the mic", error);
            synchronized (this) {
                if (generation == micGen) {
                    micRunning = false;
                }
            }
            return;
        }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "The mic didn't open");
            record.release();
            synchronized (this) {
                if (generation == micGen) {
                    micRunning = false;
                }
            }
            return;
        }

        List<AudioEffect> effects = new ArrayList<>();
        int session = record.getAudioSessionId();
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                effects.add(AcousticEchoCanceler.create(session));
            }
            if (NoiseSuppressor.isAvailable()) {
                effects.add(NoiseSuppressor.create(session));
            }
            if (AutomaticGainControl.isAvailable()) {
                effects.add(AutomaticGainControl.create(session));
            }
            for (AudioEffect effect : effects) {
                if (effect != null) {
                    effect.setEnabled(true);
                }
            }
        } catch (RuntimeException error) {
            Log.w(TAG, "Voice effects: " + error.getMessage());
        }

        short[] frame = new short[FRAME];
        Log.i(TAG, "mic on (echo cancel " + AcousticEchoCanceler.isAvailable() + ")");
        try {
            record.startRecording();
            while (micRunning && generation == micGen) {
                // a whole frame before it goes anywhere
                int got = 0;
                while (got < FRAME && micRunning && generation == micGen) {
                    int read = record.read(frame, got, FRAME - got);
                    if (read <= 0) {
                        break;
                    }
                    got += read;
                }
                if (got < FRAME) {
                    break;
                }
                int f = flags;
                VoiceSettings.applyGain(frame, FRAME, settings.micVolume);
                GameHost.nativeVoiceCapture(frame, f);
                if (f != 0) {
                    lastTalkAt = SystemClock.uptimeMillis();
                } else if (SystemClock.uptimeMillis() - lastTalkAt > 1000) {
                    // nobody has asked to talk for a second
                    break;
                }
            }
        } catch (RuntimeException | UnsatisfiedLinkError error) {
            Log.e(TAG, "mic stopped", error);
        } finally {
            try {
                record.stop();
            } catch (RuntimeException ignored) {
            }
            for (AudioEffect effect : effects) {
                if (effect != null) {
                    effect.release();
                }
            }
            record.release();
            boolean wasCurrent;
            synchronized (this) {
                wasCurrent = generation == micGen;
                if (wasCurrent) {
                    micRunning = false;
                    micThread = null;
                }
            }
            Log.i(TAG, "mic off");
            // talking may have been asked for again while the mic was closing
            if (wasCurrent && flags != 0) {
                handler.post(this::startMic);
            }
        }
    }

    // ── speaker ──────────────────────────────────────────────────────────────

    private synchronized void startSpeaker() {
        if (speakerRunning) {
            return;
        }
        speakerRunning = true;
        int generation = ++speakerGen;
        speakerThread = new Thread(() -> speakerLoop(generation), "urp-voice-speaker");
        speakerThread.start();
    }

    private synchronized void stopSpeaker() {
        if (!speakerRunning) {
            return;
        }
        speakerRunning = false;
        speakerGen++;
        speakerThread = null;
    }

    private void speakerLoop(int generation) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        int bufferSize = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track;
        try {
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setBufferSizeInBytes(Math.max(bufferSize, FRAME * 2 * 3))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            track.setVolume(1.0f);
        } catch (RuntimeException error) {
            Log.e(TAG, "Can't open the speaker", error);
            synchronized (this) {
                if (generation == speakerGen) {
                    speakerRunning = false;
                }
            }
            return;
        }

        short[] mixed = new short[FRAME];
        Log.i(TAG, "speaker on");
        try {
            track.play();
            while (speakerRunning && generation == speakerGen) {
                // the engine mixes everybody's frames into one buffer
                GameHost.nativeVoiceMix(mixed, settings.speakerVolume / 100f);
                if (track.write(mixed, 0, FRAME) < 0) {
                    break;
                }
            }
        } catch (RuntimeException | UnsatisfiedLinkError error) {
            Log.e(TAG, "speaker stopped", error);
        } finally {
            try {
                track.stop();
            } catch (RuntimeException ignored) {
            }
            track.release();
            synchronized (this) {
                if (generation == speakerGen) {
                    speakerRunning = false;
                    speakerThread = null;
                }
            }
            Log.i(TAG, "speaker off");
        }
    }

    // stand-ins used when the natives give no state or names
    static Map<Integer, String> fakeNames;
    static int[] fakeState;
}
