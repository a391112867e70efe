/*
 * Hands every stored crash report plus the current one, possibly null, to CrashUploader.prune and
 * returns its Int.
 */
package net.dramevan.mobile

import android.app.Application
import java.io.File
import net.dramevan.mobile.crash.CrashReports
import net.dramevan.mobile.crash.CrashUploader

suspend fun resumeCrashPrune(app: Application, report: File?): Int =
    CrashUploader.prune(CrashReports.all(app), report)
