/*
 * Deals with queued perf reports on resume: uploads them when the graphics config enables
 * perfReports, otherwise deletes them.
 */
package net.dramevan.mobile

import android.app.Application
import net.dramevan.mobile.crash.PerfUploader
import net.dramevan.mobile.game.GraphicsConfig

suspend fun resumePerfUpload(app: Application) {
    // Both branches work on this one directory under filesDir.
    val dir = PerfUploader.dir(app.filesDir)
    if (GraphicsConfig.load(app.applicationInfo.dataDir, false).perfReports) {
        PerfUploader.uploadPending(dir)
    } else {
        PerfUploader.clear(dir)
    }
}
