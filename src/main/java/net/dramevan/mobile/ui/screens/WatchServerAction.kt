/*
 * Suspending action that asks the view model to watch one fixed server address.
 */
package net.dramevan.mobile.ui.screens

import kotlinx.coroutines.CoroutineScope
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.data.ServerAddress

internal class WatchServerAction(
    private val vm: LauncherViewModel,
    private val address: ServerAddress,
) {
    /**
     * The scope argument goes unused.
     */
    suspend fun invoke(scope: CoroutineScope) {
        vm.watchServer(address)
    }
}
