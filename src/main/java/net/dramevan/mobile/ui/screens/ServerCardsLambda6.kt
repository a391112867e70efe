/*
 * Captures the arguments of one live server card call and passes them back to ServerCardsContent6
 * whenever it is invoked with a Composer and an Int. Unlike ServerCardsLambda1, it carries no
 * `$default` value.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.runtime.Composer
import net.dramevan.mobile.ServerLive
import net.dramevan.mobile.query.SampServerInfo

/** Recompose callback that re-runs the live server card with its captured arguments. */
class ServerCardsLambda6(
    val name: String,
    val hostname: String,
    val info: SampServerInfo?,
    val live: ServerLive?,
    val ip: String,
    val ping: Long,
    val isFavorite: Boolean,
    val showDetails: Boolean,
    val showTags: Boolean,
    val isOnline: Boolean,
    val onClick: () -> Unit,
    val onFirstAction: () -> Unit,
    val onSecondAction: () -> Unit,
    val isLocked: Boolean,
    val `$changed`: Int,
    val `$changed1`: Int,
) : Function2<Composer?, Int, Any?> {
    /**
     * Every captured field is passed by name, together with the caller's it and param. The info
     * and live values may be null and are forwarded as they are. The ping and isOnline values are
     * non-null here.
     */
    override operator fun invoke(it: Composer?, param: Int) = ServerCardsContent6(
        name = this.name, hostname = this.hostname, info = this.info, live = this.live,
        ip = this.ip, ping = this.ping, isFavorite = this.isFavorite,
        showDetails = this.showDetails, showTags = this.showTags, isOnline = this.isOnline,
        onClick = this.onClick, onFirstAction = this.onFirstAction,
        onSecondAction = this.onSecondAction, isLocked = this.isLocked,
        `$changed` = this.`$changed`, `$changed1` = this.`$changed1`,
        it = it, param = param)
}
