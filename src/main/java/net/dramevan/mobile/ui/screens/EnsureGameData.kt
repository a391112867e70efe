package net.dramevan.mobile.ui.screens

import net.dramevan.mobile.LauncherViewModel

/**
 * [HomeScreen] callback that ensures the game data is present.
 */
internal class EnsureGameData(private val vm: LauncherViewModel) : () -> Unit {
    /**
     * Forwards directly to the view model with no extra checks.
     */
    override fun invoke() = vm.ensureGameData()
}
