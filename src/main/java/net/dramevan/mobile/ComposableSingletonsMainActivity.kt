/*
 * Holds composable lambdas: lambda_2 renders LauncherApp, through lambda_1, inside UrpTheme,
 * giving one reusable themed content value.
 */
package net.dramevan.mobile

import androidx.compose.runtime.Composable
import net.dramevan.mobile.ui.LauncherApp
import net.dramevan.mobile.ui.theme.UrpTheme

internal object ComposableSingletonsMainActivityKt {
    internal val lambda_1: @Composable () -> Unit = {
        LauncherApp()
    }

    internal val lambda_2: @Composable () -> Unit = {
        UrpTheme(content = lambda_1)
    }
}
