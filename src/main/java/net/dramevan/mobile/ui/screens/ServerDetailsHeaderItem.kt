/*
 * Draws the header of a server's details list. The server artwork fills a box 2.2 times as wide as
 * it is tall. A beta ribbon may sit at the top-left, and a row across the top holds a status chip,
 * an optional favourite star and a close button. The status shown comes from the query result in
 * info together with the loading and error flags of details. The star toggles the favourite
 * through the view model, and the close button calls onClose.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.R
import net.dramevan.mobile.ServerConfig
import net.dramevan.mobile.ServerDetails
import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.query.SampServerInfo
import net.dramevan.mobile.servers.ServerLook
import net.dramevan.mobile.ui.components.BetaRibbon
import net.dramevan.mobile.ui.components.ServerArt
import net.dramevan.mobile.ui.components.StatusChip
import net.dramevan.mobile.ui.theme.UrpColors

internal class ServerDetailsHeaderItem(
    private val name: String,
    private val banner: String,
    private val isUrp: Boolean,
    private val info: SampServerInfo?,
    private val details: ServerDetails,
    private val starred: Boolean,
    private val model: LauncherViewModel,
    private val address: ServerAddress,
    private val onClose: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Box(Modifier.fillMaxWidth().aspectRatio(2.2f)) {
            ServerArt(name, banner, isUrp, Modifier.fillMaxSize(), false)
            // The beta check gets the queried hostname, or null before any reply arrives. Its flag
            // is true only for the URP server when ServerConfig.PORT is 7778.
            val beta = ServerLook.isBeta(info?.hostname, isUrp && ServerConfig.PORT == 7778)
            if (beta) {
                BetaRibbon(Modifier.align(Alignment.TopStart))
            }
            // Leave room for the ribbon when it is shown
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = (if (beta) 68 else 12).dp, top = 6.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The order of the checks decides the chip. While a query is loading and no info
                // has arrived, it reads checking. With info and no error, it reads online, even
                // while a reload runs. Anything else reads offline, such as info with an error or
                // a finished query with no info.
                if (details.loading && info == null) {
                    StatusChip(stringResource(R.string.srv_checking), UrpColors.textMuted, true)
                } else if (info != null && details.error == null) {
                    StatusChip(stringResource(R.string.home_status_online), UrpColors.online, true)
                } else {
                    StatusChip(stringResource(R.string.home_status_offline), UrpColors.danger, false)
                }
                // The weighted spacer takes all the free width, which pushes the star and close
                // icons to the end of the row.
                Spacer(Modifier.weight(1f))
                // The favourite star is shown only for servers that are not URP. The URP server
                // gets just the close button.
                if (!isUrp) {
                    val image = if (starred) Icons.Filled.Star else Icons.Outlined.Star
                    val text = stringResource(
                        if (starred) R.string.set_favourite_remove else R.string.set_favourite_add
                    )
                    // An unstarred star is drawn as white at 38% opacity, and a starred one as
                    // solid white.
                    val starColor = if (starred) Color.White else Color.White.copy(alpha = 0.38f)
                    SquareIcon(image, text, starColor) {
                        // A name equal to the address key is stored as empty
                        val favouriteName = if (name == address.key) null else name
                        // Sending !starred makes each tap flip the state: a starred server sends
                        // false and is removed, and an unstarred one sends true and is added.
                        model.setFavourite(address.copy(name = favouriteName ?: ""), !starred)
                    }
                }
                SquareIcon(
                    Icons.Filled.Close,
                    stringResource(R.string.srv_close),
                    onClick = onClose,
                )
            }
        }
    }
}
