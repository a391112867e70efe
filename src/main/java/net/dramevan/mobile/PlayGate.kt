/*
 * Forwards to playSteps.gate with the app and the quickWarned flag unchanged.
 */
package net.dramevan.mobile

import android.app.Application

suspend fun LauncherViewModel.playGate(app: Application, quickWarned: Boolean): String? =
    playSteps.gate(app, quickWarned)
