/*
 * Runs a play request. When joining, a gate check runs on playDispatcher, and any non-null result
 * is shown and ends the call. The plan is then built and started while holding
 * GameLauncher.handover, and a Problem plan yields its message. With no problem, a join is
 * recorded and the warm hold is released; otherwise the message goes to ui.problem.
 */
package net.dramevan.mobile

import android.app.Application
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.dramevan.mobile.data.LauncherSettings

/** [LauncherViewModel.play]'nin yürütme çekirdeği. */
internal suspend fun LauncherViewModel.launchPlay(
    join: Boolean,
    ui: LauncherViewModel.PlayUi,
    app: Application,
    quickWarned: Boolean,
    nickname: String,
    chosen: LauncherSettings,
) {
    if (join) {
        val gated = withContext(playDispatcher) { playGate(app, quickWarned) }
        ui.gate(gated)
        if (gated != null) return
        ui.beforeStart()
    }
    // withLock is inline, so the bare return inside leaves launchPlay entirely: no play is
    // recorded, the warm hold stays and no problem is shown.
    val startProblem = GameLauncher.handover.withLock {
        when (val plan = withContext(playDispatcher) {
            playPlan(app, join = join, nickname = nickname, settings = chosen)
        }) {
            is GameLauncher.Plan.Problem -> plan.message
            is GameLauncher.Plan.Start -> {
                // Activity yoksa ya da kapanıyorsa oyun başlatılmaz.
                val activity = ui.activity()?.takeUnless { it.isFinishing || it.isDestroyed }
                    ?: return // sessizce çık
                GameLauncher.start(activity, plan)
            }
        }
    }
    if (join && startProblem == null) recordPlayed(ServerConfig.target(chosen))
    // A started game took the warm one or dropped it.
    if (startProblem == null) holdWarm(false)
    startProblem?.let { ui.problem(it) }
}
