/*
 * Shows YourSettingsCard as a lazy list item, passing the model, details and settings straight
 * through and working out whether the server needs a password.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import net.dramevan.mobile.LauncherViewModel
import net.dramevan.mobile.ServerDetails
import net.dramevan.mobile.data.LauncherSettings
import net.dramevan.mobile.data.ListedServer
import net.dramevan.mobile.query.SampServerInfo

internal class YourSettingsItem(
    private val model: LauncherViewModel,
    private val details: ServerDetails,
    private val settings: LauncherSettings,
    private val info: SampServerInfo?,
    private val listed: ListedServer?,
) {
    @Composable operator fun invoke(scope: LazyItemScope): Unit = with(scope) {
        YourSettingsCard(
            model, details, settings,
            passworded = info?.passworded ?: listed?.passworded ?: false,
        )
    }
}
