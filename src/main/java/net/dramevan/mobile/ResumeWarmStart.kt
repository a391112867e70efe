/*
 * True when WarmStart has a current entry for the app, false when it returns null.
 */
package net.dramevan.mobile

import android.app.Application

suspend fun resumeWarmStart(app: Application): Boolean = WarmStart.current(app) != null
