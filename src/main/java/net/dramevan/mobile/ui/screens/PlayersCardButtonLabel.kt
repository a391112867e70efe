/*
 * Supplies the players card's toggle button text, reading the shared expanded flag on each
 * composition so the label switches whenever that flag changes.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import net.dramevan.mobile.R
import net.dramevan.mobile.query.SampPlayer

/**
 * The list is only counted here, so its order does not affect the label.
 */
internal class PlayersCardButtonLabel(
    private val sorted: List<SampPlayer>,
    private val expanded: MutableState<Boolean>
) {
    // Called from the button's content lambda, like NicknameCardTextLambda.
    @Composable
    operator fun invoke(scope: RowScope) {
        // When collapsed, the show-all string gets the full player count, so 12 players format it
        // with 12; when expanded, the show-less string takes no count.
        Text(
            if (expanded.value) stringResource(R.string.home_show_less)
            else stringResource(R.string.home_show_all, sorted.size)
        )
    }
}
