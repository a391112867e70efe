package net.dramevan.mobile.ui.screens

import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The Mods destination's icon. Icons-core has no add-on glyph, so this is a plain placeholder:
 * one solid block with a tab on its top and right edge.
 */
val modsIcon: ImageVector = materialIcon(name = "Filled.Mods") {
    // On the 24×24 grid: a body from x 4 to 18 and y 6 to 20, a top tab at x 9–13 rising to y 3,
    // and a right tab at y 10–14 reaching x 21.
    materialPath {
        moveTo(4f, 6f)
        horizontalLineTo(9f)
        verticalLineTo(3f)
        horizontalLineTo(13f)
        verticalLineTo(6f)
        horizontalLineTo(18f)
        verticalLineTo(10f)
        horizontalLineTo(21f)
        verticalLineTo(14f)
        horizontalLineTo(18f)
        verticalLineTo(20f)
        horizontalLineTo(4f)
        close()
    }
}
