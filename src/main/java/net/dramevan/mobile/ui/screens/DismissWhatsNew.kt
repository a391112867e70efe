package net.dramevan.mobile.ui.screens

import net.dramevan.mobile.LauncherViewModel

/**
 * [HomeScreen] callback that dismisses the what's-new notice.
 */
internal class DismissWhatsNew(private val vm: LauncherViewModel) : () -> Unit {
    /**
     * Forwards directly to the view model with no extra checks.
     */
    override fun invoke() = vm.dismissWhatsNew()
}
