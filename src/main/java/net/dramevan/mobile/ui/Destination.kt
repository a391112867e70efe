/*
 * Lists the app shell's destinations, each pairing a string resource id for its label with an icon
 * vector; declaration order sets the navigation order and each entry's ordinal.
 */
package net.dramevan.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import net.dramevan.mobile.R
import net.dramevan.mobile.ui.screens.modsIcon

/** The shell's five destinations. Order is the navigation order. */
enum class Destination(val label: Int, val icon: ImageVector) {
    HOME(R.string.home_nav_play, Icons.Filled.Home),
    SERVERS(R.string.home_nav_servers, Icons.AutoMirrored.Filled.List),
    GAME(R.string.home_nav_game, Icons.Filled.Build),
    /**
     * Unlike the other entries, this icon comes from the screens package rather than the Material
     * icon set.
     */
    MODS(R.string.home_nav_mods, modsIcon),
    SETTINGS(R.string.home_nav_settings, Icons.Filled.Settings),
}
