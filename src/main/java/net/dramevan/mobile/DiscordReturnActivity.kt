package net.dramevan.mobile

import android.app.Activity
import android.os.Bundle

/**
 * Pass-through activity: relaunches the app's own launch intent, if there is one, and
 * closes itself. A failed launch is ignored.
 */
class DiscordReturnActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null launch intent skips the relaunch; finish() still runs so this activity never
        // stays open.
        packageManager.getLaunchIntentForPackage(packageName)?.let { runCatching { startActivity(it) } }
        finish()
    }
}
