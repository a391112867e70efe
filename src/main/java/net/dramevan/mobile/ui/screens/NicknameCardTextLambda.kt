package net.dramevan.mobile.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.dramevan.mobile.R
import net.dramevan.mobile.data.Nickname

internal class NicknameCardTextLambda(
    private val showError: Boolean,
    private val error: String?,
    private val value: String
) {
    // Called from a composable lambda: the Compose compiler does not carry a class that extends a
    // composable function type over to the composable calling convention.
    @Composable
    operator fun invoke() {
        Text(
            when {
                // The caller must pass a non-null error whenever showError is true, or this
                // throws.
                showError -> error!!
                // A non-empty name that is not in roleplay format gets the tip; an empty field
                // falls through to the rules.
                value.isNotEmpty() && !Nickname.isRoleplayFormat(value) -> stringResource(R.string.home_nick_tip)
                else -> stringResource(
                    R.string.home_nick_rules,
                    Nickname.MIN_LENGTH,
                    Nickname.MAX_LENGTH
                )
            }
        )
    }
}
