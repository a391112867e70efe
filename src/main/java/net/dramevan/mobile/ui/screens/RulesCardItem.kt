/*
 * Puts the rules column into a lazy list item by wrapping RulesCardContent in a card with 20 dp
 * side padding and 16 dp inner padding.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.dramevan.mobile.ui.components.UrpCard

internal class RulesCardItem(
    private val others: Map<String, String>,
) {
    @Composable operator fun invoke(scope: LazyItemScope): Unit = with(scope) {
        UrpCard(
            modifier = Modifier.padding(horizontal = 20.dp),
            padding = 16.dp,
            content = { RulesCardContent(others)(this) },
        )
    }
}
