/*
 * Returns whatever connected server GameLauncher reports for this app, or null when it has none.
 */
package net.dramevan.mobile

import android.app.Application

suspend fun resumeConnectedServer(app: Application): String? = GameLauncher.connectedServer(app)
