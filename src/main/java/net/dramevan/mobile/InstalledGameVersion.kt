/*
 * Returns the installed game version, as GameData.installedVersion reports it for app.
 */
package net.dramevan.mobile

import android.app.Application
import net.dramevan.mobile.update.GameData

internal fun installedGameVersion(app: Application): Int = GameData.installedVersion(app)
