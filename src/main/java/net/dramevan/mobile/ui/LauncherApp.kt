/*
 * Hosts the launcher's single-activity UI: one saved Destination value decides which screen is
 * shown and which bottom tab is highlighted. LauncherApp owns that value and changes it from four
 * sources: tab taps, back presses, screen callbacks, and values arriving on the ModInbox and
 * ServerLinks flows. Each screen receives the shared LauncherViewModel. FloatingNav only reports
 * taps through onSelect and never changes the value itself.
 */
package net.dramevan.mobile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.mods.ModInbox
import net.dramevan.mobile.servers.ServerLinks
import net.dramevan.mobile.ui.screens.DiscordGateDialog
import net.dramevan.mobile.ui.screens.FilesDialog
import net.dramevan.mobile.ui.screens.GameCheckScreen
import net.dramevan.mobile.ui.screens.HomeScreen
import net.dramevan.mobile.ui.screens.ModsScreen
import net.dramevan.mobile.ui.screens.ServersScreen
import net.dramevan.mobile.ui.screens.SettingsScreen
import net.dramevan.mobile.ui.theme.UrpColors
import net.dramevan.mobile.ui.theme.overlineStyle

@Composable
fun LauncherApp(model: LauncherViewModel = viewModel()) {
    // The parameter gets a short alias that every screen and dialog below reads.
    val vm = model
    // rememberSaveable keeps the chosen tab across configuration changes and saved-state restore.
    // Otherwise a rotation would drop the user back on Home.
    var current by rememberSaveable { mutableStateOf(Destination.HOME) }
    // A single host state is shared by the Scaffold and HomeScreen, so snackbars raised on Home
    // appear in the Scaffold's snackbar slot.
    val snackbar = remember { SnackbarHostState() }

    // Re-check the game on every return to foreground.
    LifecycleResumeEffect(Unit) {
        vm.refreshGta()
        // The resume-effect API requires a pause/dispose result; an empty one means nothing is
        // undone when the app leaves the foreground.
        onPauseOrDispose { }
    }

    // Back navigates to Home from any non-Home screen; on Home the default back behavior runs.
    BackHandler(enabled = current != Destination.HOME) { current = Destination.HOME }

    // An incoming mod jumps to Mods.
    val incoming by ModInbox.incoming.collectAsStateWithLifecycle()
    // The effect is keyed on the value, so it reruns only when the value changes. When the value
    // is cleared back to null it stays on the current screen instead of navigating.
    LaunchedEffect(incoming) { if (incoming != null) current = Destination.MODS }

    // An incoming server address jumps to Servers.
    val address by ServerLinks.incoming.collectAsStateWithLifecycle()
    LaunchedEffect(address) { if (address != null) current = Destination.SERVERS }

    Box(Modifier.fillMaxSize().background(UrpColors.background)) {
        // The files dialog floats over every tab.
        FilesDialog(onRedownloadSampData = vm::ensureGameData)
        // The Discord gate shows over every tab whenever the view model opens it.
        DiscordGateDialog(vm)

        // Content insets are zeroed, so the padding passed down only reserves room for the bottom
        // bar.
        Scaffold(
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets(0, 0, 0, 0), // each screen manages its own insets
            bottomBar = { FloatingNav(current) { current = it } },
            snackbarHost = { SnackbarHost(snackbar) },
        ) { padding ->
            AnimatedContent(
                targetState = current,
                modifier = Modifier.padding(padding),
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "screen",
            ) { dest ->
                when (dest) {
                    // Inside AnimatedContent the branch uses dest, not current, so the outgoing
                    // screen keeps drawing itself while it fades out.
                    Destination.HOME -> HomeScreen(
                        vm, snackbar,
                        onGoToGame = { current = Destination.GAME },
                        onOpenServers = { current = Destination.SERVERS },
                    )
                    // The callback from Servers returns to Home.
                    Destination.SERVERS -> ServersScreen(vm) { current = Destination.HOME }
                    Destination.GAME -> GameCheckScreen(vm)
                    Destination.MODS -> ModsScreen(vm)
                    // The callback from Settings leads to Mods, not Home.
                    Destination.SETTINGS -> SettingsScreen(vm) { current = Destination.MODS }
                }
            }
        }
    }
}

/**
 * Draws one cell per Destination entry in declaration order. A tap reports that entry through
 * onSelect, and tapping the active tab passes the unchanged value back.
 */
@Composable
fun FloatingNav(current: Destination, onSelect: (Destination) -> Unit) {
    // A full-width bar above the navigation bar with a hairline on top: sections are equal-width cells,
    // the active one filled blue.
    Column(
        Modifier
            .fillMaxWidth()
            .background(UrpColors.background)
            .windowInsetsPadding(WindowInsets.navigationBars),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // This is the same Box as the imported one. It draws a 1dp outline-colored hairline across
        // the bar's full width.
        androidx.compose.foundation.layout.Box(
            Modifier.fillMaxWidth().height(1.dp).background(UrpColors.outline),
        )
        // The fixed 60dp row height, combined with fillMaxHeight on each cell, makes the blue
        // highlight cover the whole cell.
        Row(
            Modifier.fillMaxWidth().height(60.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each cell has weight 1f, so cells split the width evenly; for example, five entries
            // on a 360dp screen get 72dp each. The animate calls in this loop rely on the entries
            // keeping a stable order between recompositions.
            Destination.entries.forEach { d ->
                val selected = current == d
                // The background and text colors each fade over 180ms when the selection moves, so
                // the old tab fades out while the new one fades in.
                val bg by animateColorAsState(
                    if (selected) UrpColors.blue else Color.Transparent, tween(180), label = "navBg",
                )
                val fg by animateColorAsState(
                    if (selected) Color.White else UrpColors.textMuted, tween(180), label = "navFg",
                )
                // The selectable modifier with Role.Tab exposes each cell to accessibility
                // services as a tab and reports its selected state.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(bg)
                        .selectable(selected = selected, role = Role.Tab) { onSelect(d) },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon has a null content description because the text label below already
                    // names the tab.
                    Icon(d.icon, null, Modifier.size(20.dp), tint = fg)
                    Spacer(Modifier.height(4.dp))
                    // The label is upper-cased and kept to a single line, and it is cut off with
                    // an ellipsis when a narrow cell cannot fit it.
                    Text(
                        stringResource(d.label).uppercase(),
                        style = overlineStyle.copy(fontSize = 9.sp, letterSpacing = 1.2.sp),
                        color = fg,
                        maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
