/*
 * Builds the app's Material 3 theme from module-level values: a dark colour scheme over UrpColors,
 * a typography that moves the default styles onto the lato family with its own weights and letter
 * spacing, and square shapes for every size. UrpTheme loads the accessibility settings into
 * UrpAccess from the app's data directory on first composition and re-reads them on each resume.
 * Because UrpAccess.settings is Compose state, a changed value recomposes the theme. The launcher
 * scale from those settings is folded into the font scale of the provided density, and every text
 * style, the ambient one included, gets content-driven text direction.
 */
package net.dramevan.mobile.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import net.dramevan.mobile.R
import net.dramevan.mobile.game.AccessSettings

// Dark scheme built on the app surface colours; primary, secondary and
// tertiary accents all come from the blue family.
private val scheme = darkColorScheme(
    primary = UrpColors.blue,
    onPrimary = Color.White,
    primaryContainer = UrpColors.blue,
    onPrimaryContainer = Color.White,
    inversePrimary = UrpColors.blueHi,
    secondary = UrpColors.blueHi,
    onSecondary = Color.White,
    secondaryContainer = UrpColors.blue,
    onSecondaryContainer = Color.White,
    tertiary = UrpColors.blueHi,

    background = UrpColors.background,
    onBackground = UrpColors.textPrimary,
    surface = UrpColors.surface,
    onSurface = UrpColors.textPrimary,
    surfaceVariant = UrpColors.surfaceHigh,
    onSurfaceVariant = UrpColors.textSecondary,
    surfaceTint = Color.Transparent,
    inverseSurface = UrpColors.surfaceHigher,
    inverseOnSurface = UrpColors.textPrimary,

    error = UrpColors.textPrimary,
    onError = UrpColors.background,
    errorContainer = UrpColors.surfaceHigher,
    onErrorContainer = UrpColors.textPrimary,

    outline = UrpColors.outline,
    outlineVariant = UrpColors.outline,
    scrim = Color(0xD1050607),

    // Tonal ramp of the surface containers.
    surfaceContainer = UrpColors.surface,
    surfaceContainerHigh = UrpColors.surfaceHigh,
    surfaceContainerHighest = UrpColors.surfaceHigher,
    surfaceContainerLow = UrpColors.surface,
    surfaceContainerLowest = UrpColors.background,
)

// Three weights shipped: light, regular and bold.
val lato = FontFamily(
    Font(R.font.lato_light, FontWeight.Light),
    Font(R.font.lato_regular, FontWeight.Normal),
    Font(R.font.lato_bold, FontWeight.Bold),
)

/**
 * Keeps the size and line height of the given style and replaces only weight, family and tracking.
 * Spacing is in sp, so labelLarge with 1.6f gets 1.6.sp of letter spacing on top of its default
 * size.
 */
private fun lato(
    s: TextStyle,
    weight: FontWeight,
    spacing: Float = 0f,
) = s.copy(
    fontWeight = weight,
    fontFamily = lato,
    letterSpacing = spacing.sp,
)

/**
 * Material 3 default styles, used below only as the source of sizes and line heights.
 */
private val base = Typography()

// Light display styles run wide, bold labels run widest.
private val typography = Typography(
    displayLarge = lato(base.displayLarge, FontWeight.Light, 2f),
    displayMedium = lato(base.displayMedium, FontWeight.Light, 2f),
    displaySmall = lato(base.displaySmall, FontWeight.Light, 1.5f),
    headlineLarge = lato(base.headlineLarge, FontWeight.Light, 2f),
    headlineMedium = lato(base.headlineMedium, FontWeight.Light, 2f),
    headlineSmall = lato(base.headlineSmall, FontWeight.Light, 1f),
    titleLarge = lato(base.titleLarge, FontWeight.Normal),
    titleMedium = lato(base.titleMedium, FontWeight.Normal, 0.1f),
    titleSmall = lato(base.titleSmall, FontWeight.Bold, 0.1f),
    bodyLarge = lato(base.bodyLarge, FontWeight.Normal, 0.2f),
    bodyMedium = lato(base.bodyMedium, FontWeight.Normal, 0.2f),
    bodySmall = lato(base.bodySmall, FontWeight.Normal, 0.2f),
    labelLarge = lato(base.labelLarge, FontWeight.Bold, 1.6f),
    labelMedium = lato(base.labelMedium, FontWeight.Bold, 1.2f),
    labelSmall = lato(base.labelSmall, FontWeight.Bold, 1.8f),
)

// Zero corner radius everywhere.
private val square = RoundedCornerShape(0.dp)

/**
 * Every shape slot gets the same zero-radius shape, so any component draws square corners
 * whichever size of shape it picks.
 */
private val shapes = Shapes(
    extraSmall = square,
    small = square,
    medium = square,
    large = square,
    extraLarge = square,
)

/** Overline label style. */
val overlineStyle = TextStyle(
    fontFamily = lato,
    fontWeight = FontWeight.Bold,
    fontSize = 11.sp,
    letterSpacing = 2.2.sp,
    textDirection = TextDirection.Content,
)

/**
 * All Text in the app defaults to TextDirection.Content, so each run takes
 * its direction from its own content.
 */
private fun withContentDirection(s: TextStyle) =
    s.copy(textDirection = TextDirection.Content)

/**
 * Returns a copy with all fifteen styles set to content direction. UrpTheme calls it during
 * composition, so a new copy is built each time the theme recomposes.
 */
private fun contentDirection(t: Typography) = t.copy(
    displayLarge = withContentDirection(t.displayLarge),
    displayMedium = withContentDirection(t.displayMedium),
    displaySmall = withContentDirection(t.displaySmall),
    headlineLarge = withContentDirection(t.headlineLarge),
    headlineMedium = withContentDirection(t.headlineMedium),
    headlineSmall = withContentDirection(t.headlineSmall),
    titleLarge = withContentDirection(t.titleLarge),
    titleMedium = withContentDirection(t.titleMedium),
    titleSmall = withContentDirection(t.titleSmall),
    bodyLarge = withContentDirection(t.bodyLarge),
    bodyMedium = withContentDirection(t.bodyMedium),
    bodySmall = withContentDirection(t.bodySmall),
    labelLarge = withContentDirection(t.labelLarge),
    labelMedium = withContentDirection(t.labelMedium),
    labelSmall = withContentDirection(t.labelSmall),
)

@Composable
fun UrpTheme(content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    // The data directory is both where AccessSettings is loaded from and the key of the resume
    // effect, so a different directory restarts the effect.
    val dir = ctx.applicationInfo.dataDir
    // Load the access settings once, and re-read them on every resume so a
    // settings change takes effect without an app restart.
    UrpAccess.loadOnce(dir)
    LifecycleResumeEffect(dir) {
        // reload sets the state only when the freshly read value differs, so a resume with
        // unchanged settings causes no recomposition.
        UrpAccess.reload(dir)
        // The effect must return a pause-or-dispose result. Nothing is undone on pause, because
        // the next resume reads the settings again.
        onPauseOrDispose {}
    }
    // Read before the override below, so the scaled density starts from the platform's values and
    // does not compound on itself.
    val baseDensity = LocalDensity.current
    // The launcher scale multiplies the font scale, so every .sp measurement
    // tracks it.
    val launcherScale = UrpAccess.settings.launcherScale()
    // Only fontScale is multiplied and the pixel density is kept, so dp sizes stay fixed while sp
    // sizes grow. For example, fontScale 1.2 with launcher scale 1.5 gives 1.8, so 14.sp text is
    // as large as 25.2.sp at fontScale 1. A scale of exactly 1f reuses the existing object.
    val density = if (launcherScale != 1f) {
        Density(
            baseDensity.density,
            baseDensity.fontScale * launcherScale,
        )
    } else {
        baseDensity
    }
    // Default settings keep the shipped scheme untouched.
    val effectiveScheme =
        if (UrpAccess.settings == AccessSettings.defaults()) {
            scheme
        } else {
            scheme.copy(
                onSurfaceVariant = UrpColors.textSecondary,
                outline = UrpColors.outline,
                outlineVariant = UrpColors.outline,
            )
        }
    // Provided outside MaterialTheme, so the theme and all content measure sp against the scaled
    // font scale.
    CompositionLocalProvider(LocalDensity provides density) {
        MaterialTheme(
            colorScheme = effectiveScheme,
            shapes = shapes,
            typography = contentDirection(typography),
        ) {
            // Placed inside MaterialTheme, so it copies the text style the theme has just provided
            // and changes only its direction. Text with no explicit style then also follows the
            // direction of its own content.
            CompositionLocalProvider(
                LocalTextStyle provides LocalTextStyle.current.copy(
                    textDirection = TextDirection.Content,
                ),
                content = content,
            )
        }
    }
}
