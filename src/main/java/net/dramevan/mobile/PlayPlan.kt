package net.dramevan.mobile

import android.app.Application
import net.dramevan.mobile.data.LauncherSettings

/**
 * Builds the launch plan from playSteps; null means there is no plan.
 */
suspend fun LauncherViewModel.playPlan(
    app: Application, join: Boolean, nickname: String, chosen: LauncherSettings?
): GameLauncher.Plan? = playSteps.plan(app, join, nickname, chosen)
