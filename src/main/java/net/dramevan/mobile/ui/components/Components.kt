package net.dramevan.mobile.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.dramevan.mobile.ui.theme.UrpColors
import net.dramevan.mobile.ui.theme.lato
import net.dramevan.mobile.ui.theme.overlineStyle

/**
 * Shared UI primitives: flat fills, hard square edges, 1dp outlines and
 * uppercase labels, so every screen stays consistent.
 */

val CardShape: Shape = RectangleShape

/**
 * Flat translucent panel, full width, no rounding, with an optional 1dp [brush] frame.
 * Pass [accent] = true to flag an item with a solid blue bar on the start edge
 * (right side under RTL).
 */
@Composable
fun UrpCard(
    modifier: Modifier = Modifier,
    brush: Brush? = null,
    onClick: (() -> Unit)? = null,
    padding: Dp = 18.dp,
    accent: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The direction is read here, outside drawBehind, because the draw scope has no composition
    // locals. The value is captured so the bar flips to the right edge under RTL.
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(UrpColors.glass)
            .then(if (brush != null) Modifier.border(1.dp, brush, CardShape) else Modifier)
            .then(if (accent) Modifier.drawBehind {
                // 4dp solid bar at the START edge (LTR left / RTL right).
                val inset = 4.dp.toPx()
                // The bar is painted behind the content but is not added to the padding, so a wide
                // accent can sit under the first pixels of content unless the padding is larger
                // than 4dp. With the default 18dp, text starts 14dp clear of the bar.
                drawRect(
                    color = UrpColors.blue,
                    topLeft = Offset(if (isRtl) size.width - inset else 0f, 0f),
                    size = Size(inset, size.height),
                )
            } else Modifier)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .padding(padding),
        content = content,
    )
}

/** Small uppercase section label. */
@Composable
fun SectionLabel(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = UrpColors.textMuted,
) {
    // Uses the shared overlineStyle, the same token as Pill and StatusChip.
    Text(text.uppercase(), color = color, style = overlineStyle, modifier = modifier)
}

/** 14dp solid blue square badge. */
@Composable
fun TitleSquare(size: Dp = 14.dp, modifier: Modifier = Modifier) {
    Box(modifier = modifier.size(size).background(UrpColors.blue))
}

/** Square-marked title: blue square badge + uppercase text. */
@Composable
fun UrpTitle(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.headlineSmall,
    gap: Dp = 12.dp,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The square's side equals the gap, so a larger title gap also enlarges the square. The
        // spacer adds 4dp more, and the default 12dp gives a 12dp square followed by 16dp of
        // space.
        TitleSquare(size = gap)
        Spacer(Modifier.width(4.dp + gap))
        Text(text.uppercase(), color = UrpColors.textPrimary, style = style)
    }
}

/** Fixed-size solid square dot whose color animates on change. */
@Composable
fun StatusDot(color: Color, enabled: Boolean, modifier: Modifier = Modifier, size: Dp = 10.dp) {
    // The color change is animated, so switching status fades rather than jumps. The label names
    // the animation for tooling.
    val dotColor by animateColorAsState(
        targetValue = color,
        label = "dotColor",
    )
    Box(modifier.size(size).background(dotColor))
}

/**
 * Primary action button — a hard blue box with white bold wide-spaced uppercase
 * text, square (no radius), no shadow. The disabled state uses a dark fill plus a
 * muted outline so the colored fill never has to host muted text.
 */
@Composable
fun GradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    height: Dp = 60.dp,
) {
    // This square shape is used only for the disabled border, since the fill itself is drawn
    // without a shape.
    val shape = RectangleShape
    // The disabled text is muted and sits on the dark surface fill, never on the blue.
    val contentColor = if (enabled) Color.White else UrpColors.textMuted
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(if (enabled) UrpColors.blue else UrpColors.surface)
            .then(if (!enabled) Modifier.border(1.dp, UrpColors.outline, shape) else Modifier)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        if (icon != null) {
            Icon(icon, null, tint = contentColor, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(10.dp))
        }
        // Labels longer than 10 characters get a smaller font and tighter
        // tracking; a single-line ellipsis is the last-resort fallback.
        val isLong = text.length > 10
        Text(
            text = text.uppercase(),
            color = contentColor,
            fontSize = if (isLong) 16.sp else 19.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = lato,
            letterSpacing = if (isLong) 2.sp else 6.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Hero stat tile: small uppercase label above a large value. */
@Composable
fun StatTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color = UrpColors.textPrimary,
    extra: (@Composable () -> Unit)? = null,
) {
    Column(modifier.padding(vertical = 6.dp)) {
        SectionLabel(label)
        Spacer(Modifier.height(2.dp))
        // The value is held to one line so tiles in a row keep equal height.
        Text(
            value,
            style = MaterialTheme.typography.headlineSmall,
            color = valueColor,
            maxLines = 1,
        )
        // The 8dp spacer is emitted only together with extra, so a tile without extra has no
        // trailing gap.
        if (extra != null) {
            Spacer(Modifier.height(8.dp)); extra()
        }
    }
}

/** Label tag — square outline with uppercase text. */
@Composable
fun Pill(text: String, modifier: Modifier = Modifier, color: Color = UrpColors.textSecondary) {
    Text(
        text.uppercase(),
        color = color,
        // Same overlineStyle as SectionLabel, so tags and labels stay in step.
        style = overlineStyle,
        modifier = modifier
            .border(1.dp, UrpColors.outline, RectangleShape)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        maxLines = 1,
    )
}

/** 44dp solid blue square badge with a centered white glyph at half the badge size. */
@Composable
fun IconBadge(icon: ImageVector, color: Color, modifier: Modifier = Modifier, size: Dp = 44.dp) {
    Box(modifier.size(size).background(UrpColors.blue), contentAlignment = Alignment.Center) {
        // The glyph is half the badge size, so the default 44dp badge holds a 22dp icon.
        Icon(icon, null, tint = Color.White, modifier = Modifier.size(size * 0.5f))
    }
}

/** Settings/notification row: label on the left, trailing switch or value on the right. */
@Composable
fun InfoRow(label: String, modifier: Modifier = Modifier, trailing: @Composable RowScope.() -> Unit) {
    // The label takes all leftover width through weight(1f). This pushes the trailing slot to the
    // end edge, and a long label wraps instead of shoving the trailing content off-screen.
    Row(modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = UrpColors.textSecondary, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f))
        trailing()
    }
}

/**
 * Tab-level header: a [UrpTitle], an optional indented subtitle, and a 1dp
 * outline divider underneath.
 */
@Composable
fun ScreenHeader(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier
            .padding(top = 8.dp),
    ) {
        // A gap of 14dp gives a 14dp square and an 18dp spacer, which is 32dp before the title
        // text. The subtitle's 32dp start padding relies on this sum to line up under the title.
        UrpTitle(
            title,
            style = MaterialTheme.typography.headlineMedium,
            gap = 14.dp,
        )
        if (subtitle != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                subtitle, color = UrpColors.textSecondary, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(start = 32.dp),
            )
        }
        // The 14dp gap separates the title block from the 1dp divider below.
        Spacer(Modifier.height(14.dp))
        // 1dp outline hairline as the section break.
        Box(Modifier.fillMaxWidth().height(1.dp).background(UrpColors.outline))
    }
}

/** A tab's page: its [ScreenHeader] over [content], in one column that scrolls under the status bar. */
@Composable
fun ScreenColumn(title: String, subtitle: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ScreenHeader(title = title, subtitle = subtitle)
        content()
    }
}

/**
 * Status chip: a [StatusDot] plus an uppercase overline label on a dark
 * translucent fill.
 */
@Composable
fun StatusChip(text: String, color: Color, enabled: Boolean, modifier: Modifier = Modifier) {
    Row(
        modifier
            .background(Color(0x9E0A0B0D))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StatusDot(color, enabled, size = 8.dp)
        Spacer(Modifier.width(8.dp))
        Text(
            text.uppercase(),
            color = Color.White,
            style = overlineStyle,
        )
    }
}

/**
 * Portrait — a hard blue square with up to two centered white initials taken from
 * the name's words (split on '_' and ' '), or "?" when there are none.
 */
@Composable
fun Avatar(name: String, modifier: Modifier = Modifier, size: Dp = 52.dp) {
    // Splitting on both '_' and ' ' means "john_smith" and "john smith" both give "JS". Blank
    // pieces from repeated or edge separators are dropped before take(2), so "_a__b_" still yields
    // "AB". An empty or separator-only name falls back to "?".
    val initials = name.split('_', ' ')
        .filter { it.isNotBlank() }
        .take(2)
        .joinToString("") { it.first().uppercase() }
        .ifEmpty { "?" }
    Box(
        modifier.size(size).background(UrpColors.blue),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            initials,
            color = Color.White,
            fontFamily = lato,
            fontWeight = FontWeight.Light,
            fontSize = (size.value * 0.4f).sp,
            letterSpacing = 1.sp,
        )
    }
}

/**
 * Check row: a 10dp square, solid blue when [checked], an open 1.5dp box
 * otherwise, beside a small uppercase [label], above the [state] text.
 * Both text slots clip with an ellipsis instead of growing.
 */
@Composable
fun CheckChip(
    label: String,
    state: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    icon: ImageVector,
    color: Color = if (checked) UrpColors.online else UrpColors.warn,
    onClick: (() -> Unit)? = null,
) {
    Column(
        modifier
            .background(UrpColors.glass)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The open state uses a 1.5dp border, thicker than the 1dp outlines elsewhere, so the
            // unchecked box still reads at 10dp.
            Box(
                Modifier
                    .size(10.dp)
                    .then(
                        if (checked) Modifier.background(UrpColors.blue)
                        else Modifier.border(
                            1.5.dp,
                            UrpColors.textPrimary,
                            RectangleShape,
                        ),
                    ),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                label.uppercase(),
                color = UrpColors.textMuted,
                style = overlineStyle.copy(
                    fontSize = 10.sp,
                    letterSpacing = 1.2.sp,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(8.dp))
        // The state text may wrap to two lines before clipping. The label above is limited to one
        // line.
        Text(
            state,
            color = UrpColors.textPrimary,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Squared action chip: unselected = open 1.5dp box, selected = solid blue fill,
 * disabled = muted 1dp outline with muted text.
 */
@Composable
fun ActionChip(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
) {
    val contentColor = if (enabled) Color.White else UrpColors.textMuted
    Box(
        modifier
            .heightIn(min = 40.dp)
            .then(
                when {
                    // The order of the when branches matters. Disabled wins over selected, so a
                    // disabled selected chip shows the muted outline, not the blue fill.
                    !enabled -> Modifier.border(1.dp, UrpColors.outline, RectangleShape)
                    selected -> Modifier.background(UrpColors.blue)
                    else -> Modifier.border(1.5.dp, UrpColors.textPrimary, RectangleShape)
                },
            )
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text.uppercase(),
            color = contentColor,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
        )
    }
}

/**
 * Material3 controls with the app's look as their defaults: square edges (Material's buttons are
 * pill-shaped whatever the theme's shapes say), blue fills, white thumbs and dark tracks.
 */
@Composable
fun OutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RectangleShape,
    colors: ButtonColors = ButtonDefaults.outlinedButtonColors(
        contentColor = UrpColors.textPrimary,
        disabledContentColor = UrpColors.textMuted,
    ),
    border: BorderStroke? = BorderStroke(1.dp, UrpColors.outline),
    content: @Composable RowScope.() -> Unit,
) = androidx.compose.material3.OutlinedButton(
    onClick, modifier, enabled, shape, colors, border = border, content = content,
)

@Composable
fun TextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = androidx.compose.material3.TextButton(
    onClick, modifier, enabled, RectangleShape,
    ButtonDefaults.textButtonColors(contentColor = UrpColors.blueHi), content = content,
)

@Composable
fun Slider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    onValueChangeFinished: (() -> Unit)? = null,
    colors: SliderColors = SliderDefaults.colors(
        thumbColor = Color.White,
        activeTrackColor = UrpColors.blue,
        activeTickColor = Color.Transparent,
        inactiveTrackColor = UrpColors.surfaceHigher,
        inactiveTickColor = Color.Transparent,
    ),
) = androidx.compose.material3.Slider(
    value, onValueChange, modifier, enabled,
    valueRange = valueRange, steps = steps, onValueChangeFinished = onValueChangeFinished, colors = colors,
)

@Composable
fun Switch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: SwitchColors = SwitchDefaults.colors(
        checkedThumbColor = Color.White,
        checkedTrackColor = UrpColors.blue,
        uncheckedTrackColor = UrpColors.surfaceHigher,
        uncheckedBorderColor = UrpColors.outline,
    ),
) = androidx.compose.material3.Switch(checked, onCheckedChange, modifier, enabled = enabled, colors = colors)

/** Determinate bar: square-ended blue fill on a dark track. */
@Composable
fun LinearProgressIndicator(
    progress: () -> Float,
    modifier: Modifier = Modifier,
    color: Color = UrpColors.blue,
    trackColor: Color = UrpColors.surfaceHigher,
) = androidx.compose.material3.LinearProgressIndicator(
    progress, modifier, color, trackColor, StrokeCap.Butt,
)

/** Indeterminate bar, same look. */
@Composable
fun LinearProgressIndicator(
    modifier: Modifier = Modifier,
    color: Color = UrpColors.blue,
    trackColor: Color = UrpColors.surfaceHigher,
) = androidx.compose.material3.LinearProgressIndicator(modifier, color, trackColor, StrokeCap.Butt)
