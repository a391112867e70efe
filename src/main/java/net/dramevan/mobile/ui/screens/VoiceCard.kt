/*
 * Renders the voice chat settings card: an on/off switch, a hold-or-tap mode choice, two stepped
 * volume sliders and a mic test with a live level meter. One MutableState holds the VoiceSettings
 * loaded from the app's data directory, and it is reloaded from disk each time the card resumes.
 * Every control sends its new value through updateVoice, which skips unchanged values and
 * otherwise updates the state and then saves. The mic test first checks RECORD_AUDIO and asks for
 * it through an activity-result launcher when it is missing. It then runs MicTest on the IO
 * dispatcher with the current volumes and feeds its state and peak into snapshot state, which the
 * status text, meter and button read.
 */
package net.dramevan.mobile.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.dramevan.mobile.R
import net.dramevan.mobile.game.VoiceSettings
import net.dramevan.mobile.ui.components.OutlinedButton
import net.dramevan.mobile.ui.components.SectionLabel
import net.dramevan.mobile.ui.components.Slider
import net.dramevan.mobile.ui.components.Switch
import net.dramevan.mobile.ui.components.UrpCard
import net.dramevan.mobile.ui.theme.UrpColors

/**
 * Voice chat settings and a live mic test. The test needs the RECORD_AUDIO
 * permission first.
 */
@Composable
fun VoiceCard() {
    val context = LocalContext.current
    // The app's private data directory path is passed to every load and save, so both use the same
    // storage location.
    val dataDir = context.applicationInfo.dataDir

    // The saved voice preferences.
    val voice = remember { mutableStateOf(VoiceSettings.load(dataDir)) }

    // Reload the saved settings every time this card resumes.
    LifecycleResumeEffect(Unit) {
        // Replaces the in-memory settings with what is on disk, so anything saved while this card
        // was paused shows up on return. The empty onPauseOrDispose block is required by
        // LifecycleResumeEffect and has nothing to undo here.
        voice.value = VoiceSettings.load(dataDir)
        onPauseOrDispose { }
    }

    // Drives the status text, its colour and whether the test button is enabled. It starts as IDLE
    // and survives recomposition, but not the card leaving composition.
    val testState = remember { mutableStateOf(MicTest.State.IDLE) }
    // Holds the last peak reported by MicTest and feeds it to MicMeter, which clamps it to 0..1
    // for drawing.
    val testPeak = remember { mutableFloatStateOf(0f) }
    val scope = rememberCoroutineScope()

    // Shared by both start paths: a button press when the permission is already held, and the
    // permission callback after a grant. Because it launches in the composition's scope, leaving
    // the card cancels the coroutine.
    val startTestAfterGrant: () -> Unit = {
        scope.launch {
            withContext(Dispatchers.IO) {
                // The take plays back with the saved mic and speaker volumes applied. The state
                // and peak callbacks run on the IO thread and write straight into snapshot state,
                // which the card reads on the next frame.
                val v = voice.value
                MicTest.run(v.micVolume, v.speakerVolume, { testState.value = it }) { testPeak.floatValue = it }
            }
            // Runs only after MicTest.run returns, back on the scope's own dispatcher, so the
            // meter drops to empty once the test ends. testState keeps whatever MicTest last set.
            testPeak.floatValue = 0f
        }
    }

    // A denial only sets DENIED. The button stays enabled in that state, so pressing it again asks
    // for the permission again.
    val requestMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startTestAfterGrant() else testState.value = MicTest.State.DENIED
    }

    UrpCard {
        SectionLabel(text = stringResource(R.string.set_voice), color = UrpColors.blueHi)
        Text(
            text = stringResource(R.string.set_voice_hint),
            color = UrpColors.textMuted,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
        )

        // The switch sends the flipped enabled flag through updateVoice, which saves it at once.
        VoiceToggle(
            title = stringResource(R.string.set_voice),
            subtitle = stringResource(R.string.set_voice_sub),
            checked = voice.value.enabled,
        ) { on -> updateVoice(dataDir, voice, voice.value.withEnabled(on)) }

        VoiceDivider()

        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(R.string.set_voice_key),
            color = UrpColors.textPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
        // The hint follows the current mode, showing the hold text when pushToTalk is true and the
        // tap text otherwise.
        Text(
            text = stringResource(if (voice.value.pushToTalk) R.string.set_voice_key_hold else R.string.set_voice_key_tap),
            color = UrpColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(bottom = 10.dp),
        )
        // Both labels are resolved here because stringResource can only be called from composable
        // code and the label lambda is not composable.
        val holdLabel = stringResource(R.string.set_voice_hold_to_talk)
        val tapLabel = stringResource(R.string.set_voice_tap_to_talk)
        // The option true means hold-to-talk and false means tap-to-talk, so hold is listed first.
        VoiceSegments(
            options = listOf(true, false),
            selected = voice.value.pushToTalk,
            label = { if (it) holdLabel else tapLabel },
            onSelect = { pushToTalk -> updateVoice(dataDir, voice, voice.value.withPushToTalk(pushToTalk)) },
        )

        Spacer(Modifier.height(4.dp))
        // The mic volume saved here is the same value the mic test reads when it starts.
        VoiceSlider(
            title = stringResource(R.string.set_voice_mic_volume),
            subtitle = stringResource(R.string.set_voice_mic_volume_sub),
            value = voice.value.micVolume,
            onChange = { updateVoice(dataDir, voice, voice.value.withMicVolume(it)) },
        )

        VoiceDivider()

        VoiceSlider(
            title = stringResource(R.string.set_voice_volume),
            subtitle = stringResource(R.string.set_voice_volume_sub),
            value = voice.value.speakerVolume,
            onChange = { updateVoice(dataDir, voice, voice.value.withSpeakerVolume(it)) },
        )

        VoiceDivider()

        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.set_voice_test), color = UrpColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                Text(
                    text = when (testState.value) {
                        MicTest.State.IDLE -> stringResource(R.string.set_voice_test_idle)
                        MicTest.State.RECORDING -> stringResource(R.string.set_voice_test_recording)
                        MicTest.State.PLAYING -> stringResource(R.string.set_voice_test_playing)
                        MicTest.State.DENIED -> stringResource(R.string.set_voice_test_denied)
                        MicTest.State.FAILED -> stringResource(R.string.set_voice_test_failed)
                    },
                    color = if (testState.value == MicTest.State.DENIED || testState.value == MicTest.State.FAILED)
                        UrpColors.danger else UrpColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(8.dp))
                MicMeter(level = testPeak.floatValue)
            }
            Spacer(Modifier.width(12.dp))
            // The permission is checked on every click rather than cached, because it can be
            // granted or revoked outside the app between presses.
            OutlinedButton(
                onClick = {
                    val ok = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                    if (ok) startTestAfterGrant() else requestMic.launch(Manifest.permission.RECORD_AUDIO)
                },
                enabled = testState.value != MicTest.State.RECORDING && testState.value != MicTest.State.PLAYING,
            ) { Text(stringResource(R.string.set_voice_test_button)) }
        }
    }
}

/**
 * Compares with ==, so a no-op such as re-tapping the selected segment does neither a state write
 * nor a save. The state is set before saving so the UI reflects the change right away. The save
 * runs on the caller's thread, which is the main thread for these UI callbacks.
 */
private fun updateVoice(dataDir: String, voice: MutableState<VoiceSettings>, next: VoiceSettings) {
    if (next == voice.value) return
    voice.value = next
    next.save(dataDir)
}

/** Live level meter showing the mic peak. */
@Composable
private fun MicMeter(level: Float) {
    // The track is a full-width 6dp bar. The inner bar's width is the level clamped to 0..1: a
    // level of 0.5 fills half the track, and 1.4 fills all of it. Above 0.85 the inner bar turns
    // the danger colour.
    Box(
        Modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(RectangleShape)
            .background(UrpColors.surfaceHigher),
    ) {
        Box(
            Modifier
                .fillMaxWidth(level.coerceIn(0f, 1f))
                .fillMaxHeight()
                .background(if (level > 0.85f) UrpColors.danger else UrpColors.blue),
        )
    }
}

@Composable
private fun VoiceDivider() {
    HorizontalDivider(color = UrpColors.glassBorder)
}

/**
 * At a font scale above 1.15, for example 1.3, the options are handed to Choice instead; at 1.0
 * they are shown as a segmented row. Each option becomes one SegmentedButton, marked selected by
 * equality with selected. Clicking an already selected option still calls onSelect. Passing icon =
 * {} replaces the default checkmark icon with nothing.
 */
@Composable
private fun <T> VoiceSegments(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
) {
    // On large font scales, fall back to the Choice list.
    if (LocalDensity.current.fontScale > 1.15f) {
        // The same arguments are passed on unchanged, and the return skips building the segmented
        // row.
        Choice(options, selected, label, onSelect, )
        return
    }

    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        options.forEach { option ->
            SegmentedButton(
                selected = option == selected,
                onClick = { onSelect(option) },
                shape = RectangleShape,
                icon = {},
                colors = SegmentedButtonDefaults.colors(
                    activeContainerColor = UrpColors.blue,
                    activeContentColor = Color.White,
                    activeBorderColor = UrpColors.blue,
                    inactiveContainerColor = Color.Transparent,
                    inactiveContentColor = UrpColors.textSecondary,
                    inactiveBorderColor = UrpColors.outline,
                ),
            ) { Text(label(option)) }
        }
    }
}

/**
 * drag is keyed on value, so a new saved value, whether from a reload or from a release, resets
 * the local thumb position. steps = 19 gives 21 evenly spaced stops across MIN_VOLUME..MAX_VOLUME,
 * counting both ends. On release the float is truncated with toInt before VoiceSettings.step, so
 * onChange fires once per gesture, not once per frame.
 */
@Composable
private fun VoiceSlider(title: String, subtitle: String, value: Int, onChange: (Int) -> Unit) {
    // Dragging only moves the local value; the stepped value is reported on release.
    val drag = remember(value) { mutableFloatStateOf(value.toFloat()) }
    Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = UrpColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, color = UrpColors.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.width(12.dp))
            // The percentage reads drag, not value, so it follows the thumb while dragging and
            // shows the truncated whole number.
            Text(
                text = "${drag.floatValue.toInt()}%",
                color = UrpColors.blueGlow,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.widthIn(min = 56.dp),
                textAlign = TextAlign.End,
            )
        }
        Slider(
            value = drag.floatValue,
            onValueChange = { drag.floatValue = it },
            onValueChangeFinished = { onChange(VoiceSettings.step(drag.floatValue.toInt(), 0)) },
            valueRange = VoiceSettings.MIN_VOLUME.toFloat()..VoiceSettings.MAX_VOLUME.toFloat(),
            steps = 19,
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = UrpColors.blue,
                activeTickColor = Color.Transparent,
                inactiveTrackColor = UrpColors.surfaceHigher,
                inactiveTickColor = Color.Transparent,
            ),
        )
    }
}

/**
 * Internal visibility lets other screens in the module reuse this row. The text column takes all
 * the width left after the switch, and onCheckedChange is passed straight to the switch without
 * any filtering.
 */
@Composable
internal fun VoiceToggle(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = UrpColors.textPrimary, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = UrpColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedTrackColor = UrpColors.blue,
                uncheckedTrackColor = UrpColors.surfaceHigher,
                checkedThumbColor = Color.White,
                uncheckedBorderColor = UrpColors.outline,
            ),
        )
    }
}
