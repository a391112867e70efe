/*
 * Builds the server details column: a label, then one detail row per known fact about the server.
 * Game mode, language and password prefer the live query result in info and fall back to the
 * listing entry. Map, weather, time and website come from named keys in rules. Rows with missing
 * or blank values are skipped, so only the address and open.mp rows always appear.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import net.dramevan.mobile.R
import net.dramevan.mobile.data.ListedServer
import net.dramevan.mobile.data.ServerAddress
import net.dramevan.mobile.data.ServerBrowser
import net.dramevan.mobile.query.SampServerInfo
import net.dramevan.mobile.ui.components.SectionLabel

// Server address / info card.
internal class ServerInfoCardContent(
    private val address: ServerAddress,
    private val info: SampServerInfo?,
    private val listed: ListedServer?,
    private val version: String?,
    private val openMp: Boolean,
    private val rules: Map<String, String>,
    private val played: ServerBrowser.Played?,
) {
    @Composable operator fun invoke(scope: ColumnScope): Unit = with(scope) {
                    SectionLabel(stringResource(R.string.srv_info))
                    Spacer(Modifier.height(4.dp))
                    DetailRow(stringResource(R.string.srv_address), address.key, mono = true)
                    (info?.gamemode ?: listed?.gamemode)?.takeIf { it.isNotBlank() }?.let {
                        DetailRow(stringResource(R.string.srv_sort_mode), it)
                    }
                    (info?.language ?: listed?.language)?.takeIf { it.isNotBlank() }?.let {
                        DetailRow(stringResource(R.string.srv_sort_language), it)
                    }
                    version?.let { DetailRow(stringResource(R.string.srv_version), it) }
                    DetailRow(
                        stringResource(R.string.srv_open_mp),
                        stringResource(if (openMp) R.string.srv_yes else R.string.srv_no),
                    )
                    (info?.passworded ?: listed?.passworded)?.let { pw ->
                        DetailRow(
                            stringResource(R.string.set_password),
                            stringResource(if (pw) R.string.srv_password_yes else R.string.srv_password_no),
                        )
                    }
                    // Missing and blank rule values are treated alike, and either one hides the
                    // row.
                    rules["mapname"]?.takeIf { it.isNotBlank() }
                        ?.let { DetailRow(stringResource(R.string.srv_map), it) }
                    rules["weather"]?.takeIf { it.isNotBlank() }
                        ?.let { DetailRow(stringResource(R.string.srv_weather), it) }
                    rules["worldtime"]?.takeIf { it.isNotBlank() }
                        ?.let { DetailRow(stringResource(R.string.srv_worldtime), it) }
                    rules["weburl"]?.takeIf { it.isNotBlank() }
                        ?.let { DetailRow(stringResource(R.string.home_website), it) }
                    // Shown only when a play record exists; playedAgo turns its lastPlayed value
                    // into the displayed text.
                    played?.let { p ->
                        DetailRow(
                            stringResource(R.string.srv_last_played),
                            playedAgo(p.lastPlayed),
                        )
                    }
    }
}
