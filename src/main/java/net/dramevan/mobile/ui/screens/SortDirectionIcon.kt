/*
 * Draws a small white arrow for the sort direction, pointing down for descending and up otherwise.
 * It has a null content description, so accessibility services don't announce it.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun SortDirectionIcon(descending: Boolean) {
    // The start padding leaves a 4 dp gap before the 18 dp icon.
    Icon(
        imageVector = when (descending) {
            true -> {
                Icons.Filled.KeyboardArrowDown
            }

            else -> {
                Icons.Filled.KeyboardArrowUp
            }
        }, contentDescription = null,
        modifier = Modifier.padding(start = 4.dp).size(18.dp),
        tint = Color.White,
    )
}
