/*
 * Builds the parts of a server's details sheet from values the caller passes in, and keeps no
 * state of its own. A missing SampServerInfo counts as an offline server: it turns the status chip
 * red and gives the beta test no hostname. The banner, the logo row and the action buttons show
 * whatever URLs and titles they are given. The players head falls back from the fetched player
 * list to the count in the query info. While the list is missing, it shows a checking line or a
 * no-reply line, depending on the loading flag.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.dramevan.mobile.R
import net.dramevan.mobile.ServerConfig
import net.dramevan.mobile.ServerDetails
import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.query.SampServerInfo
import net.dramevan.mobile.servers.ServerLook
import net.dramevan.mobile.ui.components.BetaRibbon
import net.dramevan.mobile.ui.components.GradientButton
import net.dramevan.mobile.ui.components.OutlinedButton
import net.dramevan.mobile.ui.components.SectionLabel
import net.dramevan.mobile.ui.components.ServerArt
import net.dramevan.mobile.ui.components.ServerBadge
import net.dramevan.mobile.ui.components.StatusChip
import net.dramevan.mobile.ui.theme.UrpColors

/** The details sheet's banner, with the beta ribbon and whether the server answers. */
@Composable
fun ServerBannerHeader(
    isUrp: Boolean,
    info: SampServerInfo?,
    heroTitle: String,
    bannerUrl: String?,
    address: ServerAddress,
) {
    // At an aspect ratio of 2.2 the height follows the width: a 352dp-wide sheet gets a banner
    // about 160dp tall.
    Box(Modifier.fillMaxWidth().aspectRatio(2.2f)) {
        ServerArt(heroTitle, bannerUrl, isUrp, Modifier.fillMaxSize())
        // With info null, the beta check gets a null hostname and decides on the flag alone, which
        // is true only when isUrp holds and the configured port equals that value.
        if (ServerLook.isBeta(info?.hostname, isUrp && ServerConfig.PORT == 7778)) {
            BetaRibbon(Modifier.align(Alignment.BottomEnd))
        }
        // The text, the colour and the third argument all come from the same info != null test, so
        // a server that has not answered shows offline throughout.
        StatusChip(
            stringResource(if (info != null) R.string.home_status_online else R.string.home_status_offline),
            if (info != null) UrpColors.online else UrpColors.danger,
            info != null,
            Modifier.align(Alignment.BottomStart).padding(12.dp),
        )
    }
}

/** The server's logo beside its name. */
@Composable
fun ServerLogoTitle(logoUrl: String?, title: String, isUrp: Boolean) {
    Row(Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
        ServerBadge(title, logoUrl, isUrp, size = 56.dp)
        Spacer(Modifier.width(14.dp))
        Text(title, color = UrpColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
    }
}

/** Play on this server, and its Discord and website when it names them. */
@Composable
fun ServerActionButtons(
    discordUrl: String?,
    websiteUrl: String?,
    address: ServerAddress,
    onJoin: () -> Unit,
    onOpen: (String) -> Unit,
) {
    Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        GradientButton(stringResource(R.string.home_nav_play), onJoin)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each link button appears only when its URL is non-null, and weight(1f) splits the
            // row between the buttons present, so a lone button fills the row.
            discordUrl?.let { url -> OutlinedButton({ onOpen(url) }, Modifier.weight(1f)) { Text("Discord") } }
            websiteUrl?.let { url -> OutlinedButton({ onOpen(url) }, Modifier.weight(1f)) { Text(stringResource(R.string.home_website)) } }
        }
        // The address link goes below the buttons as muted text, whether or not any link buttons
        // appear.
        Text(address.link, color = UrpColors.textMuted, style = MaterialTheme.typography.bodySmall)
    }
}

/** Head of the player list: how many, and the switch between by score and by name. */
@Composable
fun PlayersSection(details: ServerDetails, byName: Boolean, onToggle: () -> Unit) {
    Column(Modifier.padding(horizontal = 20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The size of the fetched player list wins over the count reported in the info; when
            // both are null the label gets no count.
            val count = details.players?.size ?: details.info?.players
            // With 12 players the label reads the players string followed by " (12)"; with a null
            // count nothing is appended.
            SectionLabel(stringResource(R.string.game_menu_players) + (count?.let { " ($it)" } ?: ""), Modifier.weight(1f))
            // This chip only shows byName and reports taps through onToggle; the caller owns the
            // ordering state.
            ToggleChip(stringResource(R.string.gctl_name_hint), byName, onToggle)
        }
        // A null player list means it has not arrived: while details.loading is set the line says
        // checking, otherwise it says the server did not reply.
        if (details.players == null) {
            EmptyLine(stringResource(if (details.loading) R.string.srv_checking else R.string.home_server_no_reply))
        }
    }
}
