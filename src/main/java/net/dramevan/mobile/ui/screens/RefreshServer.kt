package net.dramevan.mobile.ui.screens

import net.dramevan.mobile.LauncherViewModel

/**
 * [HomeScreen] callback that refreshes the server.
 */
internal class RefreshServer(private val vm: LauncherViewModel) : () -> Unit {
    /**
     * Forwards directly to the view model with no extra checks.
     */
    override fun invoke() = vm.refreshServer()
}
