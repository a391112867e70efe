package net.dramevan.mobile.ui.screens

import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.data.ListedServer

/**
 * `onToggle` for a given list card: sets or clears the favourite flag of the
 * card's server address through `LauncherViewModel.setFavourite`.
 */
internal class FavouriteToggle(
    private val vm: LauncherViewModel,
    private val server: ListedServer,
) : (Boolean) -> Unit {
    /**
     * The flag is keyed by the card's server address; the toggle keeps no state of its own and
     * sends the requested value as given.
     */
    override fun invoke(on: Boolean) =
        vm.setFavourite(server.address, on)
}
