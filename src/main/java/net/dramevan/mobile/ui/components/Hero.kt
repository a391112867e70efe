package net.dramevan.mobile.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.random.Random
import net.dramevan.mobile.ui.theme.UrpColors

/** Sunset palette. */
private val Sky = Color(0xFF111318)
private val Night = Color(0xFF08090B)

/**
 * A full-width banner of the given [height] with the sunset artwork drawn
 * behind [content].
 */
@Composable
fun SunsetHero(
    modifier: Modifier = Modifier,
    height: Dp = 232.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier.fillMaxWidth().height(height)) {
        SunsetArt(Modifier.fillMaxSize())
        content()
    }
}

/**
 * Just the artwork, with no size contract - for embedding behind other content:
 * a dark sky with faint lines, a striped square sun and a skyline of dark
 * buildings with lit windows.
 *
 * [fade] darkens the lower part of the picture.
 */
@Composable
fun SunsetArt(modifier: Modifier = Modifier, fade: Boolean = true) {
    // Fixed seed: the skyline is the same on every launch.
    val buildings = remember {
        val rng = Random(1_992)
        buildList {
            // Starting left of 0 and running past 1.02 keeps both canvas edges covered by
            // buildings.
            var x = -0.02f
            while (x < 1.02f) {
                val w = 0.025f + rng.nextFloat() * 0.06f
                val r = rng.nextFloat()
                // Squaring r skews heights low: r = 0.5 gives 0.10 + 0.075 = 0.175 of the height,
                // within a range of 0.10 to 0.40.
                val h = 0.10f + 0.30f * r * r
                // Layout is [x, width, height, window seed], all fractions of the canvas size.
                add(floatArrayOf(x, w, h, rng.nextFloat()))
                x += w + 0.008f * rng.nextFloat()
            }
        }
    }

    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val horizon = h * 0.78f

        drawRect(Sky)

        // Faint horizontal lines across the sky, down to the horizon.
        var y = h * 0.18f
        while (y < horizon) {
            drawRect(Color(0x0FF4F4F2), Offset(0f, y), Size(w, 1f))
            y += h * 0.12f
        }

        // The sun: a square centred at 70% of the width, its lower edge just
        // past the horizon.
        val sunR = h * 0.26f
        val sunD = sunR * 2
        val sunX = w * 0.70f - sunR
        // The top sits 1.55 radii above the horizon, so the bottom edge lands 0.45 radii below it.
        val sunY = horizon - sunR * 1.55f
        drawRect(UrpColors.blue, Offset(sunX, sunY), Size(sunD, sunD))
        // Blind-style cuts across its lower half, growing toward the bottom.
        // Both sizes are scaled from the sun instead of being fixed in dp.
        var cy = sunY + sunR * 1.05f
        var gap = sunR * 0.05f
        // Each cut is 25% taller than the previous one and starts 2.6 gaps further down, so the
        // bands widen toward the bottom edge.
        while (cy < sunY + sunD) {
            drawRect(Sky, Offset(sunX, cy), Size(sunD, gap))
            cy += gap * 2.6f
            gap *= 1.25f
        }

        // Skyline of dark buildings.
        val skylineTop = h * 0.88f
        for (b in buildings) {
            val bx = b[0] * w
            val bw = b[1] * w
            val bh = b[2] * h
            val by = skylineTop - bh
            // Each building extends to the canvas bottom, so its base is never exposed.
            drawRect(Night, Offset(bx, by), Size(bw, h - skylineTop + bh))
            // Some buildings get lit windows on two of every three floors.
            if (b[3] > 0.55f) {
                // Floors are 0.045 of the height, so the tallest building (0.40) gets 8 rows. Row
                // 0 is the roof and is skipped.
                val rows = (bh / (h * 0.045f)).toInt()
                for (r in 1 until rows) {
                    // The seed shifts which floor in each group of three stays dark, so lit
                    // windows don't line up across buildings.
                    if ((r + (b[3] * 10).toInt()) % 3 == 0) continue
                    drawRect(
                        Color(0x8CF4F4F2),
                        Offset(bx + bw * 0.30f, by + r * h * 0.045f),
                        Size(bw * 0.12f, h * 0.012f),
                    )
                }
            }
        }
        // Solid ground below the skyline.
        drawRect(Night, Offset(0f, skylineTop), Size(w, h - skylineTop))

        // Darken the lower part of the picture.
        if (fade) {
            // This covers the range from 0.55 of the height to the bottom edge.
            drawRect(Color(0x99050607), Offset(0f, h * 0.55f), Size(w, h * 0.45f))
        }
    }
}
