package net.dramevan.mobile.ui.screens

import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.data.ListedServer

/**
 * Icon click for a given list card: opens the details of the card's server.
 */
internal class OpenDetailsAction(
    private val vm: LauncherViewModel,
    private val server: ListedServer,
) : () -> Unit {
    /**
     * Only the address is passed, so the details shown depend on what the view model holds for
     * that address.
     */
    override fun invoke() =
        vm.openDetails(server.address)
}
