/*
 * Suspends while the view model watches this listed server's address.
 */
package net.dramevan.mobile.ui.screens

import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.data.ListedServer

internal class WatchListedServer(
    private val vm: LauncherViewModel,
    private val server: ListedServer,
) {
    suspend operator fun invoke() {
        vm.watchServer(server.address)
    }
}
