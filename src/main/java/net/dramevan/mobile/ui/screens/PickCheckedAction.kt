package net.dramevan.mobile.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.data.LauncherSettings
import net.dramevan.mobile.data.ListedServer
import net.dramevan.mobile.data.ServerAddress

/**
 * Card click for a given list card. Picks the card's server address, passing
 * the `passworded` flag of the listed server so a password can be asked for.
 */
internal class PickCheckedAction(
    private val server: ListedServer,
    private val settings: State<LauncherSettings>,
    private val askPassword: MutableState<ServerAddress?>,
    private val vm: LauncherViewModel,
    private val onPicked: () -> Unit,
) : () -> Unit {
    /**
     * The passworded flag comes from the listing, so a join from a card does not wait for a fresh
     * live query to decide whether to ask for a password.
     */
    override fun invoke() =
        pickChecked(server.address, server.passworded, settings, askPassword, vm, onPicked)
}
