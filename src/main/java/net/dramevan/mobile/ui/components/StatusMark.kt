package net.dramevan.mobile.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import net.dramevan.mobile.servers.ServerLook

/**
 * A square status mark for a server's connection [quality], drawn in [color]
 * at the given [size].
 */
@Composable
fun StatusMark(quality: ServerLook.Quality, color: Color, size: Dp, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        // Only the width is read, so a non-square mark is drawn from its width.
        val s = this.size.width
        // Stroke width scales with the mark but never drops below 1.5px; outlines are inset by half of it.
        val stroke = (s * 0.16f).coerceAtLeast(1.5f)
        val inset = stroke / 2f
        when (quality) {
            ServerLook.Quality.GOOD -> drawRect(color)
            ServerLook.Quality.OK -> {
                drawRect(color, topLeft = Offset(inset, inset), size = Size(s - inset * 2, s - inset * 2), style = Stroke(stroke))
                // The outline stays visible on the top half, and the lower half is filled solid.
                drawRect(color, topLeft = Offset(0f, s / 2f), size = Size(s, s / 2f))
            }
            ServerLook.Quality.BAD -> {
                drawRect(color, topLeft = Offset(inset, inset), size = Size(s - inset * 2, s - inset * 2), style = Stroke(stroke))
                // The slash runs corner to corner, from bottom-left to top-right, at the outline's
                // width.
                drawLine(color, start = Offset(0f, s), end = Offset(s, 0f), strokeWidth = inset * 2)
            }
            ServerLook.Quality.NONE -> drawRect(color, topLeft = Offset(s * 0.2f, s * 0.2f), size = Size(s * 0.6f, s * 0.6f))
        }
    }
}
