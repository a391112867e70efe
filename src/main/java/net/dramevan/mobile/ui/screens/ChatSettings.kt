/*
 * Renders the chat settings card: a live preview of sample chat styled by the current ChatStyle,
 * then sliders, choice rows and a timestamps toggle. Each control derives a new ChatStyle from the
 * current one through its with* methods and passes it to onStyle. Nothing here stores the style,
 * so the preview changes only when the caller recomposes with updated LauncherSettings. SliderRow
 * drags on local state and commits once on release. ChatPreview turns the color-coded SAMPLE lines
 * into annotated strings, and ChatLine draws each one with the chosen edge effect.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

import net.dramevan.mobile.L10n
import net.dramevan.mobile.R
import net.dramevan.mobile.data.LauncherSettings
import net.dramevan.mobile.game.ChatStyle
import net.dramevan.mobile.game.SampText
import net.dramevan.mobile.ui.components.Slider
import net.dramevan.mobile.ui.components.SectionLabel
import net.dramevan.mobile.ui.components.UrpCard
import net.dramevan.mobile.ui.theme.UrpColors

// The chat appearance card: live preview + text size / lines / background /
// edge / hide plus the timestamps toggle.
@Composable
fun ChatCard(
    settings: LauncherSettings,
    onStyle: (ChatStyle) -> Unit,
    onTimestamps: (Boolean) -> Unit,
) {
    // Every control lambda below captures this one snapshot, so each change is built on the style
    // as it was last passed in, not on a previous unsaved edit.
    val style = settings.chatStyle()
    // Option labels are resolved through L10n.s and ChatStyle.hideLabel, which take a Context
    // rather than calling stringResource.
    val ctx = LocalContext.current
    UrpCard {
        SectionLabel(stringResource(R.string.set_chat))
        Spacer(Modifier.height(12.dp))

        ChatPreview(style, settings.chatTimestamps)

        Spacer(Modifier.height(14.dp))
        // With a step of 1, the label shows the raw integer, and every value in MIN_SP..MAX_SP is
        // reachable.
        SliderRow(
            title = stringResource(R.string.set_chat_text_size),
            value = style.textSp,
            range = ChatStyle.MIN_SP..ChatStyle.MAX_SP,
            step = 1,
            onChange = { onStyle(style.withTextSp(it)) },
            format = { "$it" },
        )
        SliderRow(
            title = stringResource(R.string.set_chat_lines),
            value = style.lines,
            range = ChatStyle.MIN_LINES..ChatStyle.MAX_LINES,
            step = 1,
            onChange = { onStyle(style.withLines(it)) },
            format = { "$it" },
        )
        // This is resolved once here because format is a plain (Int) -> String and cannot call
        // stringResource itself.
        val off = stringResource(R.string.set_off)
        // A step of 5 means the background moves in 5% increments. Zero reads as the off label,
        // and any other value gets a percent sign, so 35 shows "35%".
        SliderRow(
            title = stringResource(R.string.set_chat_background),
            value = style.background,
            range = 0..ChatStyle.MAX_BACKGROUND,
            step = 5,
            onChange = { onStyle(style.withBackground(it)) },
            format = { if (it == 0) off else "$it%" },
        )

        Spacer(Modifier.height(6.dp))
        SettingTitle(
            stringResource(R.string.set_chat_edge),
            stringResource(R.string.set_chat_edge_sub),
        )
        // The label indexes EDGE_NAMES by the edge value itself, so each of the three edge
        // constants must be a valid index into that array.
        Choice(
            options = listOf(ChatStyle.EDGE_SHADOW, ChatStyle.EDGE_OUTLINE, ChatStyle.EDGE_NONE),
            selected = style.edge,
            label = { L10n.s(ctx, ChatStyle.EDGE_NAMES[it]) },
            onSelect = { onStyle(style.withEdge(it)) },
        )

        Spacer(Modifier.height(14.dp))
        SettingTitle(
            stringResource(R.string.set_chat_hide),
            stringResource(R.string.set_chat_hide_sub),
        )
        // firstOrNull yields hideSeconds itself when it is one of HIDE_CHOICES. A stored value
        // outside that list is shown as selected 0 instead.
        Choice(
            options = ChatStyle.HIDE_CHOICES.toList(),
            selected = ChatStyle.HIDE_CHOICES.firstOrNull { it == style.hideSeconds } ?: 0,
            label = { ChatStyle.hideLabel(ctx, it) },
            onSelect = { onStyle(style.withHideSeconds(it)) },
        )

        Spacer(Modifier.height(6.dp))
        HorizontalDivider(color = UrpColors.glassBorder)
        // Timestamps are kept outside ChatStyle and go straight to onTimestamps; the preview reads
        // them from settings.chatTimestamps.
        ToggleRow(
            title = stringResource(R.string.set_chat_timestamps),
            subtitle = stringResource(R.string.set_chat_timestamps_sub),
            checked = settings.chatTimestamps,
            onChange = onTimestamps,
        )
        HorizontalDivider(color = UrpColors.glassBorder)
        Text(
            stringResource(R.string.set_chat_hint),
            color = UrpColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
}

// Sample chat traffic shown in the preview, with inline {RRGGBB} color codes.
private val SAMPLE = listOf(
    "{33CCFF}[Unity] {FFFFFF}Welcome back. You were last on 2 hours ago.",
    "{AAAAAA}Tip: type /help for the help hub.",
    "{FFFF00}[Crew] Marcus_Reed: anyone near Grove? need a ride",
    "Andrew_Hale says: on my way",
)

/** Draggable value row. */
@Composable
private fun SliderRow(
    title: String,
    value: Int,
    range: IntRange,
    step: Int,
    format: (Int) -> String,
    onChange: (Int) -> Unit,
) {
    // Drag on a local copy, commit once on release.
    var drag by remember(value) { mutableFloatStateOf(value.toFloat()) }
    // The drag is snapped to the nearest multiple of step, then clamped. With step 5, a drag of
    // 37.4 gives 37.4/5 = 7.48, which rounds to 7, so shown is 35. Multiples are counted from
    // zero, not from range.first.
    val shown = (drag / step).roundToInt().let { it * step }.coerceIn(range)
    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = UrpColors.textPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            format(shown),
            color = UrpColors.sunset,
            style = MaterialTheme.typography.titleSmall,
        )
    }
    // Because remember is keyed on value, drag resets whenever the caller feeds back a new
    // committed value. Slider's steps counts the stops between the two ends. For a 0..80 range
    // with step 5, that is 80/5 - 1 = 15, giving 17 positions. onChange fires only if the snapped
    // value differs from the current one.
    Slider(
        value = drag,
        onValueChange = { drag = it },
        valueRange = range.first.toFloat()..range.last.toFloat(),
        steps = ((range.last - range.first) / step - 1).coerceAtLeast(0),
        onValueChangeFinished = { if (shown != value) onChange(shown) },
        colors = SliderDefaults.colors(
            thumbColor = UrpColors.sunset,
            activeTrackColor = UrpColors.sunset,
            activeTickColor = Color.Transparent,
            inactiveTrackColor = UrpColors.surfaceHigher,
            inactiveTickColor = Color.Transparent,
        ),
    )
}

/**
 * Mock chat log over a pseudo game background.
 */
@Composable
private fun ChatPreview(style: ChatStyle, showTimestamps: Boolean) {
    // The lines are rebuilt on each recomposition. The timestamp is a fixed grey sample prefix.
    // SampText.runs splits each line at its color codes, and every run is appended as a span in
    // that run's argb color.
    val lines = SAMPLE.map { text ->
        buildAnnotatedString {
            if (showTimestamps) {
                withStyle(SpanStyle(color = Color(0xFFB4BCCB))) { append("[21:42] ") }
            }
            for (run in SampText.runs(text, -1)) {
                withStyle(SpanStyle(color = Color(run.argb))) { append(run.text) }
            }
        }
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RectangleShape)
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF8DB7E0), Color(0xFFC9B48E), Color(0xFF5E5A52)),
                ),
            )
            .padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The chat block's fill comes from style.backgroundArgb(). Horizontal padding is added
        // only when background is above zero, so with the background off the text sits flush
        // against the gradient.
        Column(
            modifier = Modifier
                .clip(RectangleShape)
                .background(Color(style.backgroundArgb()))
                .padding(
                    horizontal = if (style.background > 0) 6.dp else 0.dp,
                    vertical = 2.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            // Each line is rendered by ChatLine, so every line uses the same size and edge
            // treatment.
            lines.forEach { text -> ChatLine(text, style) }
        }
    }
}

/** One chat line with the edge treatment applied (texts pre-built by the parent). */
@Composable
private fun ChatLine(line: AnnotatedString, style: ChatStyle) {
    // The text is bold to match the in-game look. TextDirection.Content lets each line pick its
    // direction from its own characters.
    val base = TextStyle(
        fontSize = style.textSp.sp,
        fontWeight = FontWeight.Bold,
        textDirection = TextDirection.Content,
    )
    Box {
        // The stroke copy is built from line.text alone, which drops the color spans, so the whole
        // outline is one dark color. It is drawn first inside the Box, and the colored Text is
        // then painted on top of it at the same spot.
        if (style.edge == ChatStyle.EDGE_OUTLINE) {
            // Outline = dark stroke under the colored face
            Text(
                AnnotatedString(line.text),
                style = base.copy(color = Color(0xF2000000), drawStyle = Stroke(width = 5f)),
            )
        }
        // Drop shadow: dark, slightly offset and blurred
        Text(
            line,
            style = if (style.edge == ChatStyle.EDGE_SHADOW) {
                // The shadow applies only to EDGE_SHADOW. Outline and none both fall to the plain
                // base style in the else branch, since outline gets its edge from the stroke layer
                // above.
                base.copy(
                    shadow = Shadow(
                        color = Color(0xF2000000),
                        offset = Offset(0f, 1.5f),
                        blurRadius = 6f,
                    ),
                )
            } else {
                // With EDGE_NONE, this plain style is the only layer drawn.
                base
            },
        )
    }
}
