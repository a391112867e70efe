package net.dramevan.mobile.ui.screens

import net.dramevan.mobile.LauncherViewModel

/**
 * [HomeScreen] callback that dismisses the crash card.
 */
internal class DismissCrash(private val vm: LauncherViewModel) : () -> Unit {
    override fun invoke() = vm.dismissCrash()
}
