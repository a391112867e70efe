/*
 * Stores every value the server details list needs in an object that acts as a LazyListScope
 * function. It can then be passed wherever list content is expected. Invoking it forwards all
 * stored fields, plus the scope it receives, to serverDetailsLambda by name.
 */
package net.dramevan.mobile.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.ServerDetails
import net.dramevan.mobile.ServerLive
import net.dramevan.mobile.data.LauncherSettings
import net.dramevan.mobile.data.ListedServer
import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.data.ServerBrowser
import net.dramevan.mobile.query.SampServerInfo

/**
 * disp is a MutableState held by reference, so any write to it during list building is seen by
 * everyone sharing that state.
 */
class ServerDetailsLazyListLambda(
    private val map: Map<Double, String>?,
    private val details: ServerDetails,
    private val played: ServerBrowser.Played?,
    private val name: String,
    private val banner: String,
    private val isUrp: Boolean,
    private val info: SampServerInfo?,
    private val starred: Boolean,
    private val model: LauncherViewModel,
    private val address: ServerAddress,
    private val onClose: () -> Unit,
    private val hostname: String,
    private val version: String,
    private val server: ListedServer?,
    private val live: ServerLive?,
    private val onForget: () -> Unit,
    private val context: Context,
    private val title: String,
    private val subtitle: String,
    private val isBeta: Boolean,
    private val settings: LauncherSettings,
    private val disp: MutableState<Boolean?>,
    private val loc: String,
) : Function1<LazyListScope, Unit> {
    /**
     * Each field is passed under its own parameter name. A new parameter on serverDetailsLambda
     * therefore needs a matching constructor field and argument here.
     */
    override fun invoke(scope: LazyListScope): Unit = serverDetailsLambda(
        map = map,
        details = details,
        played = played,
        name = name,
        banner = banner,
        isUrp = isUrp,
        info = info,
        starred = starred,
        model = model,
        address = address,
        onClose = onClose,
        hostname = hostname,
        version = version,
        server = server,
        live = live,
        onForget = onForget,
        context = context,
        title = title,
        subtitle = subtitle,
        isBeta = isBeta,
        settings = settings,
        disp = disp,
        loc = loc,
        scope = scope,
    )
}
