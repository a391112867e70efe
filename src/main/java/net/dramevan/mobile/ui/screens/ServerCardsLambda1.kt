/*
 * Holds every argument of one server card call as fields. When it is invoked as a Function2 with a
 * Composer and an Int, it hands them back unchanged to ServerCardsContent1. It can be kept and
 * called later any number of times. Each call reuses the same captured values, including
 * `$changed`, `$changed1` and `$default`; only the two invoke arguments differ.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Recompose callback that re-runs the server card with its captured arguments. */
class ServerCardsLambda1(
    val name: String,
    val hostname: String,
    val playersCount: Int?,
    val maxPlayers: Int?,
    val ping: Long?,
    val playerList: List<String>,
    val ip: String,
    val port: String,
    val isFavorite: Boolean,
    val isOnline: Boolean?,
    val onClick: () -> Unit,
    val modifier: Modifier,
    val showDetails: Boolean,
    val showTags: Boolean,
    val tags: List<String>,
    val isLocked: Boolean,
    val onFirstAction: () -> Unit,
    val onSecondAction: () -> Unit,
    val content: @Composable (() -> Unit)?,
    val `$changed`: Int,
    val `$changed1`: Int,
    val `$default`: Int,
) : Function2<Composer?, Int, Any?> {
    /**
     * Each field is forwarded by name, so reordering the constructor cannot shift a value into the
     * wrong parameter. Only it and param come from the caller. The result is whatever
     * ServerCardsContent1 returns, seen as Any? through the interface.
     */
    override operator fun invoke(it: Composer?, param: Int) = ServerCardsContent1(
        name = this.name, hostname = this.hostname, playersCount = this.playersCount,
        maxPlayers = this.maxPlayers, ping = this.ping, playerList = this.playerList,
        ip = this.ip, port = this.port, isFavorite = this.isFavorite, isOnline = this.isOnline,
        onClick = this.onClick, modifier = this.modifier, showDetails = this.showDetails,
        showTags = this.showTags, tags = this.tags, isLocked = this.isLocked,
        onFirstAction = this.onFirstAction, onSecondAction = this.onSecondAction,
        content = this.content, `$changed` = this.`$changed`, `$changed1` = this.`$changed1`,
        `$default` = this.`$default`, it = it, param = param)
}
