/*
 * Supplies the app's colour and brush tokens from one object, with private constants holding the
 * fixed palette and public getters exposing it. Outline, secondary text, muted text and glass read
 * UrpAccess.settings.highContrast on every access, so they follow that setting without being
 * cached. Several compatibility names resolve to the blue family or to the primary text colour.
 */
package net.dramevan.mobile.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor

/**
 * DrameVan design tokens. Single accent (DrameVan blue) on near-black.
 */
object UrpColors {
    private val Background = Color(0xFF0B0C0E)
    private val Surface = Color(0xFF131518)
    private val SurfaceHigh = Color(0xFF1B1E22)
    private val SurfaceHigher = Color(0xFF25282D)
    private val TextPrimary = Color(0xFFF4F4F2)

    // DrameVan single accent family.
    private val Blue = Color(0xFF2A45FF)
    private val BlueHi = Color(0xFF7387FF)
    private val BlueDeep = Color(0xFF1A2BB8)
    private val OnBlue = Color(0xFFDDE2FF)
    /**
     * Alias of OnBlue, so editing OnBlue also changes blueGlow and sunsetGold.
     */
    private val BlueGlow = OnBlue

    // Legacy aliases mapped onto the blue accent family.
    private val Sunset = BlueHi
    private val SunsetHot = Blue
    private val SunsetGold = BlueGlow

    /**
     * Both brushes are solid fills of the same blue, so the horizontal variant draws exactly like
     * accentBrush.
     */
    private val AccentBrush: Brush = SolidColor(SunsetHot)
    private val AccentBrushHorizontal: Brush = SolidColor(SunsetHot)

    val background: Color get() = Background
    val surface: Color get() = Surface
    val surfaceHigh: Color get() = SurfaceHigh
    val surfaceHigher: Color get() = SurfaceHigher
    val outline: Color
        get() = if (UrpAccess.settings.highContrast) Color(0x73F4F4F2) else Color(0x29F4F4F2)
    val textPrimary: Color get() = TextPrimary
    val textSecondary: Color
        get() = if (UrpAccess.settings.highContrast) Color(0xFFD4D6D9) else Color(0xFFA9ACB0)
    val textMuted: Color
        get() = if (UrpAccess.settings.highContrast) Color(0xFFB4B7BB) else Color(0xFF75777B)

    /**
     * DrameVan blue — the single accent.
     */
    val blue: Color get() = Blue
    val blueHi: Color get() = BlueHi
    val blueDeep: Color get() = BlueDeep
    val onBlue: Color get() = OnBlue
    val blueGlow: Color get() = BlueGlow

    // Compatibility names; same blue accent family.
    val sunset: Color get() = Sunset
    val sunsetHot: Color get() = SunsetHot
    val sunsetGold: Color get() = SunsetGold
    val online: Color get() = BlueHi
    /**
     * warn and danger both return the primary text colour rather than a hue of their own.
     */
    val warn: Color get() = TextPrimary
    val danger: Color get() = TextPrimary
    val glass: Color
        get() = if (UrpAccess.settings.highContrast) Color(0xFF181A1E) else Surface
    /**
     * Delegates to outline, so the border also switches with high contrast.
     */
    val glassBorder: Color get() = outline

    /**
     * Solid accent brush for primary actions.
     */
    val accentBrush: Brush get() = AccentBrush
    val accentBrushHorizontal: Brush get() = AccentBrushHorizontal
}
