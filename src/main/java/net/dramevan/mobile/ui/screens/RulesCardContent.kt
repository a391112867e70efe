/*
 * Renders the rules section inside a card column: a section label, a small gap, then one
 * monospaced detail row per map entry, in the map's own iteration order.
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
import net.dramevan.mobile.ui.components.SectionLabel

// Remaining server rules, one row per entry.
internal class RulesCardContent(
    private val others: Map<String, String>,
) {
    @Composable operator fun invoke(scope: ColumnScope): Unit = with(scope) {
                    SectionLabel(stringResource(R.string.srv_rules))
                    Spacer(Modifier.height(4.dp))
                    // An empty map leaves only the label and the gap.
                    others.forEach { (k, v) -> DetailRow(k, v, mono = true) }
    }
}
