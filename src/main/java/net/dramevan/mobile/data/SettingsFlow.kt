/*
 * Turns a flow of stored preferences into a flow of LauncherSettings by wrapping each collector,
 * so every upstream snapshot is converted before delivery.
 */
package net.dramevan.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<LauncherSettings> {
    override suspend fun collect(collector: FlowCollector<LauncherSettings>) {
        upstream.collect(SettingsFlowCollector(collector, repository))
    }
}
