package net.dramevan.mobile

import android.app.Application
import net.dramevan.mobile.data.LauncherSettings

/**
 * Builds the launch plan from playSteps.
 */
suspend fun LauncherViewModel.playPlan(
    app: Application, join: Boolean, nickname: String, settings: LauncherSettings
): GameLauncher.Plan = playSteps.plan(app, join, nickname, settings)
