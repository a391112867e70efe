/*
 * Draws the graphics settings card in Compose. It holds one GraphicsConfig in state, reloads it
 * from the app data dir on every resume, and sends every edit through a local update function that
 * stores the new config and saves it at once. PictureOptions, Segments, SliderRow and Toggle draw
 * controls and hand new values back through callbacks. None of them writes the file. Segments
 * switches to Choice, a wrapping layout, when the font scale is large.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import net.dramevan.mobile.R
import net.dramevan.mobile.crash.PerfUploader
import net.dramevan.mobile.game.DisplayRate
import net.dramevan.mobile.game.GraphicsConfig
import net.dramevan.mobile.ui.components.SectionLabel
import net.dramevan.mobile.ui.components.Slider
import net.dramevan.mobile.ui.components.Switch
import net.dramevan.mobile.ui.components.UrpCard
import net.dramevan.mobile.ui.theme.UrpColors

/** Graphics settings as one glass panel. Everything writes the preference file immediately. */
@Composable
fun GraphicsCard(loadDefaults: Boolean) {
    val context = LocalContext.current
    // The settings file lives in the app's data dir.
    val dataDir = context.applicationInfo.dataDir
    // The remember has no key, so this load runs once while the card stays in composition. After
    // that, only the resume effect below reads the file again. A later change to loadDefaults or
    // dataDir is not picked up until the next resume.
    var config by remember { mutableStateOf(GraphicsConfig.load(dataDir, loadDefaults)) }
    // The display's refresh rates are spread into fpsChoices as varargs. The remember has no key,
    // so the option list stays fixed for as long as the card is shown.
    val fpsOptions = remember { GraphicsConfig.fpsChoices(*DisplayRate.refreshRates(context)) }
    // Hardware check used to suggest potato mode and Auto quality.
    val lowEnd = rememberLowEnd()

    // Re-read whenever we come back to the foreground, so values the game changed
    // in the meantime show up here.
    LifecycleResumeEffect(Unit) {
        // Replacing the state redraws every control from the file contents. Local edits were
        // already saved by update, so none are lost here.
        config = GraphicsConfig.load(dataDir, loadDefaults)
        // The resume effect has to end with onPauseOrDispose. There is nothing to release on
        // pause, so the block is empty.
        onPauseOrDispose { }
    }
    // Skip writes of a config we already hold.
    fun update(next: GraphicsConfig) {
        // The check uses GraphicsConfig's equals. Re-selecting the current segment, or letting go
        // of a slider at its old value, neither recomposes the card nor touches the file.
        if (next != config) {
            config = next
            next.save(dataDir)
        }
    }

    UrpCard {
        SectionLabel(stringResource(R.string.card_gfx_title), color = UrpColors.blueHi)
        Text(
            stringResource(R.string.card_gfx_intro),
            style = MaterialTheme.typography.bodySmall,
            color = UrpColors.textMuted,
            modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
        )

        // The subtitle has three cases, checked in order. An active potato mode wins. Otherwise a
        // lowEnd value of exactly true shows the suggestion. Any other lowEnd value, including
        // null, shows the plain off text.
        Toggle(
            title = stringResource(R.string.card_gfx_potato),
            subtitle = when {
                config.potato -> stringResource(R.string.card_gfx_potato_on)
                lowEnd == true -> stringResource(R.string.card_gfx_potato_suggested)
                else -> stringResource(R.string.card_gfx_potato_off)
            },
            checked = config.potato,
            onChange = { update(config.withPotato(it)) },
        )
        Divider()
        Spacer(Modifier.height(12.dp))

        // While potato mode is on, PictureOptions is not composed at all. Any slider state it
        // remembered is dropped and is seeded again from config when the options come back.
        if (config.potato) {
            // Potato mode hides the detailed picture options.
            Text(
                stringResource(R.string.card_gfx_potato_hidden),
                style = MaterialTheme.typography.bodySmall,
                color = UrpColors.textMuted,
                modifier = Modifier.padding(bottom = 12.dp),
            )
        } else {
            // The local function is passed by reference, so every picture control goes through the
            // same equality check and save as the rest of the card.
            PictureOptions(config, ::update)
        }

        Spacer(Modifier.height(12.dp))
        SectionLabel(stringResource(R.string.card_gfx_view), color = UrpColors.blueHi)
        // The bounds come from GraphicsConfig. SliderRow turns the span between them into 5-unit
        // stops.
        SliderRow(
            title = stringResource(R.string.card_gfx_fov),
            subtitle = stringResource(R.string.card_gfx_fov_hint),
            value = config.fov,
            min = GraphicsConfig.MIN_FOV,
            max = GraphicsConfig.MAX_FOV,
            suffix = "°",
            onChange = { update(config.withFov(it)) },
        )
        Divider()
        Spacer(Modifier.height(12.dp))

        SectionLabel(stringResource(R.string.card_gfx_performance), color = UrpColors.blueHi)
        Spacer(Modifier.height(12.dp))
        Title(
            stringResource(R.string.card_gfx_frame_rate),
            if (config.batterySaver) {
                stringResource(R.string.card_gfx_frame_rate_saver)
            } else {
                stringResource(R.string.card_gfx_frame_rate_hint)
            },
        )
        // Segments highlights the option that equals the selected value. So the highlighted option
        // is whatever shownFps returns for the stored limit and the option list, not fpsLimit
        // compared directly.
        val shown = GraphicsConfig.shownFps(config.fpsLimit, fpsOptions)
        // Labels come from fpsLabel with the context. Picking a segment stores that option as the
        // new limit.
        Segments(fpsOptions, shown, { GraphicsConfig.fpsLabel(context, it) }, {
            update(config.withFpsLimit(it))
        })

        // Battery saver is a frame-rate capper, so it goes where frame rate is discussed.
        Spacer(Modifier.height(4.dp))
        Divider()
        Toggle(
            title = stringResource(R.string.card_gfx_battery),
            subtitle = stringResource(R.string.card_gfx_battery_hint),
            checked = config.batterySaver,
            onChange = { update(config.withBatterySaver(it)) },
        )

        Divider()
        // The switch position comes from autoQualityOn(lowEnd), not from a stored boolean. It can
        // show as on when the stored value is AUTO_PHONE and the hardware check reports a low-end
        // device. In that case the subtitle uses the suggested text.
        Toggle(
            title = stringResource(R.string.card_gfx_auto_quality),
            // When the toggle is on only because of the hardware check, say so.
            subtitle = stringResource(
                if (config.autoQuality == GraphicsConfig.AUTO_PHONE && lowEnd == true) {
                    R.string.card_gfx_auto_quality_suggested
                } else {
                    R.string.card_gfx_auto_quality_hint
                },
            ),
            checked = config.autoQualityOn(lowEnd),
            onChange = { update(config.withAutoQuality(it)) },
        )

        Divider()
        Toggle(
            title = stringResource(R.string.card_gfx_fps),
            subtitle = stringResource(R.string.card_gfx_fps_hint),
            checked = config.fpsCounter,
            onChange = { update(config.withFpsCounter(it)) },
        )
        // The literal "1%" fills the hint's format argument. It is not a translated string.
        Divider()
        // The hint names the 1% figure.
        Toggle(
            title = stringResource(R.string.card_gfx_frame_times),
            subtitle = stringResource(R.string.card_gfx_frame_times_hint, "1%"),
            checked = config.frameTimes,
            onChange = { update(config.withFrameTimes(it)) },
        )
        Divider()
        Toggle(
            title = stringResource(R.string.card_gfx_ping),
            subtitle = stringResource(R.string.card_gfx_ping_hint),
            checked = config.showPing,
            onChange = { update(config.withShowPing(it)) },
        )
        Divider()
        // The preference is saved as off first, and then the report folder under filesDir is
        // cleared. Turning the switch on only saves the flag.
        Toggle(
            title = stringResource(R.string.card_gfx_reports),
            subtitle = stringResource(R.string.card_gfx_reports_hint),
            checked = config.perfReports,
            onChange = { on ->
                update(config.withPerfReports(on))
                // Turning it off also drops the reports collected so far.
                if (!on) PerfUploader.clear(PerfUploader.dir(context.filesDir))
            },
        )
    }
}

/**
 * The named and numeric picture controls. [onChange] receives the changed config.
 */
@Composable
private fun PictureOptions(config: GraphicsConfig, onChange: (GraphicsConfig) -> Unit) {
    val context = LocalContext.current
    // CUSTOM is filtered out of the buttons below. When preset() returns CUSTOM, no segment equals
    // the selection, so none is highlighted and the hint switches to the custom text.
    val preset = config.preset()
    // Medium's name comes from this card's strings.
    val mediumName = stringResource(R.string.card_gfx_medium)

    Title(
        stringResource(R.string.card_gfx_quality),
        stringResource(
            if (preset == GraphicsConfig.Preset.CUSTOM) {
                R.string.card_gfx_quality_custom
            } else {
                R.string.card_gfx_quality_hint
            },
        ),
    )
    // Picking a named preset hands the whole config to withPreset. The result goes back through
    // onChange, so the caller decides whether to save it.
    Segments(
        GraphicsConfig.Preset.entries.filter { it != GraphicsConfig.Preset.CUSTOM },
        preset,
        { if (it == GraphicsConfig.Preset.MEDIUM) mediumName else it.label(context) },
        { onChange(config.withPreset(it)) },
    )

    Divider()
    // With 50..100, SliderRow gets (100-50)/5-1 = 9 intermediate steps. That gives 11 stops: 50,
    // 55, and so on up to 100.
    SliderRow(
        title = stringResource(R.string.card_gfx_resolution),
        subtitle = stringResource(R.string.card_gfx_resolution_hint),
        value = config.resolutionScale,
        min = 50,
        max = 100,
        suffix = "%",
        onChange = { onChange(config.withResolutionScale(it)) },
    )

    Divider()
    // With 0..100, the slider gets 100/5-1 = 19 steps, which gives 21 stops. The empty suffix
    // shows the bare number.
    SliderRow(
        title = stringResource(R.string.card_gfx_draw_distance),
        subtitle = stringResource(R.string.card_gfx_draw_distance_hint),
        value = config.drawDistance,
        min = 0,
        max = 100,
        suffix = "",
        onChange = { onChange(config.withDrawDistance(it)) },
    )

    Divider()
    Spacer(Modifier.height(12.dp))
    Title(
        stringResource(R.string.card_gfx_effects),
        stringResource(R.string.card_gfx_effects_hint),
    )
    // The options are the indices 0..3, and each label is looked up in effectNames by index. A
    // stored effects value outside 0..3 highlights no segment.
    Segments(
        (0..3).toList(),
        config.effects,
        { GraphicsConfig.effectNames(context)[it] },
        { onChange(config.withEffects(it)) },
    )

    Spacer(Modifier.height(12.dp))
    Title(
        stringResource(R.string.card_gfx_shadows),
        stringResource(R.string.card_gfx_shadows_hint),
    )
    // Shadows offers three levels, 0..2, labelled by index from shadowNames.
    Segments(
        (0..2).toList(),
        config.shadows,
        { GraphicsConfig.shadowNames(context)[it] },
        { onChange(config.withShadows(it)) },
    )

    Spacer(Modifier.height(12.dp))
    Title(
        stringResource(R.string.card_gfx_particles),
        stringResource(R.string.card_gfx_particles_hint),
    )
    // Particle levels 0..3 reuse the effectNames list for their labels. The selected level is
    // written with withParticles.
    Segments(
        (0..3).toList(),
        config.particles,
        { GraphicsConfig.effectNames(context)[it] },
        { onChange(config.withParticles(it)) },
    )
    Spacer(Modifier.height(4.dp))
    Divider()
    Toggle(
        title = stringResource(R.string.card_gfx_reflections),
        subtitle = stringResource(R.string.card_gfx_reflections_hint),
        checked = config.reflections,
        onChange = { onChange(config.withReflections(it)) },
    )
    // When reflections are on, the car switch shows as checked and is disabled. The stored
    // carReflections value stays as it was and shows again once reflections are turned off.
    Divider()
    // The master switch implies this one, so say that rather than offering a second switch that
    // does not change anything.
    Toggle(
        title = stringResource(R.string.card_gfx_car_reflections),
        subtitle = stringResource(
            if (config.reflections) {
                R.string.card_gfx_car_reflections_part
            } else {
                R.string.card_gfx_car_reflections_hint
            },
        ),
        checked = config.carReflections || config.reflections,
        enabled = !config.reflections,
        onChange = { onChange(config.withCarReflections(it)) },
    )
    Divider()
}

/** A label and its explanation, above a control. */
@Composable
private fun Title(title: String, subtitle: String) {
    // The subtitle's bottom padding sets the gap between this header and the control drawn after
    // it.
    Text(
        title,
        style = MaterialTheme.typography.titleMedium,
        color = UrpColors.textPrimary,
    )
    Text(
        subtitle,
        style = MaterialTheme.typography.bodySmall,
        color = UrpColors.textSecondary,
        modifier = Modifier.padding(bottom = 10.dp),
    )
}

/**
 * Every divider on the card uses the glass border colour, so they all share one look.
 */
@Composable
private fun Divider() =
    HorizontalDivider(color = UrpColors.glassBorder)

/** A row of mutually exclusive choices. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun <T> Segments(options: List<T>, selected: T, label: (T) -> String,
    onSelect: (T) -> Unit) {
    // Large font scales get the wrapping layout instead of a segmented row.
    val scale = LocalDensity.current.fontScale
    // For example, a font scale of 1.3 uses Choice, and 1.15 or less keeps the segmented row. The
    // check reads the scale on every composition, so a settings change takes effect on the next
    // redraw.
    if (scale > 1.15f) {
        Choice(options, selected, label, onSelect)
        return
    }
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        // One button is drawn per option, in list order. A button is active only when its option
        // equals the selected value, so at most one is lit if the options are distinct.
        options.forEach { option ->
            SegmentedButton(
                selected = option == selected,
                onClick = { onSelect(option) },
                shape = RectangleShape,
                colors = SegmentedButtonDefaults.colors(
                    activeContainerColor = UrpColors.blue,
                    activeContentColor = Color.White,
                    activeBorderColor = UrpColors.blue,
                    inactiveContainerColor = Color.Transparent,
                    inactiveContentColor = UrpColors.textSecondary,
                    inactiveBorderColor = UrpColors.outline,
                ),
                // No check mark icon.
                icon = {},
            ) {
                // The minimum height keeps the buttons at least 40dp tall even when a label is
                // short.
                Text(
                    label(option),
                    style = MaterialTheme.typography.labelLarge,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.sizeIn(minHeight = 40.dp),
                )
            }
        }
    }
}

/**
 * A labelled slider. It commits on release (onValueChangeFinished), not on every step.
 */
@Composable
private fun SliderRow(
    title: String,
    subtitle: String,
    value: Int,
    min: Int,
    max: Int,
    suffix: String,
    onChange: (Int) -> Unit,
) {
    // Re-seeded when `value` changes.
    val slider = remember(value) { mutableFloatStateOf(value.toFloat()) }
    // The title and subtitle take the remaining width. The value readout gets a fixed 56dp column
    // on the right so the layout does not jump while dragging.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp, bottom = 4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium,
                    color = UrpColors.textPrimary)
                Text(subtitle, style = MaterialTheme.typography.bodySmall,
                    color = UrpColors.textSecondary)
            }
            Spacer(Modifier.width(12.dp))
            // The readout follows the live drag value, truncated to an Int, before anything is
            // committed.
            Text(
                "${slider.floatValue.toInt()}$suffix",
                style = MaterialTheme.typography.titleMedium,
                color = UrpColors.blueGlow,
                textAlign = TextAlign.End,
                modifier = Modifier.width(56.dp),
            )
        }
        // Dragging only moves the local float. The parent hears a value only on release, as an
        // Int. Steps counts the stops between the ends, so a span of 20 gives 20/5-1 = 3 steps and
        // stops at min, min+5, min+10, min+15 and max.
        Slider(
            value = slider.floatValue,
            onValueChange = { slider.floatValue = it },
            onValueChangeFinished = { onChange(slider.floatValue.toInt()) },
            valueRange = min.toFloat()..max.toFloat(),
            steps = (max - min) / 5 - 1,           // snap to tidy 5-unit stops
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
 * Enabled defaults to true. Only the car reflections row passes false, and in that case the switch
 * uses the faded checked track colour.
 */
@Composable
private fun Toggle(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium,
                color = UrpColors.textPrimary)
            Text(subtitle, style = MaterialTheme.typography.bodySmall,
                color = UrpColors.textSecondary)
        }
        // The switch passes each flip straight to onChange. The checked value shown comes only
        // from the caller, so the switch moves only after the caller's state changes.
        Switch(
            checked = checked, enabled = enabled, onCheckedChange = onChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = UrpColors.blue,
                uncheckedTrackColor = UrpColors.surfaceHigher,
                uncheckedBorderColor = UrpColors.outline,
                disabledCheckedTrackColor = UrpColors.blue.copy(alpha = 0.4f),
            ),
        )
    }
}
