package net.dramevan.mobile.crash

import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dramevan.mobile.Hosts
import net.dramevan.mobile.files.CleanupRules

/**
 * Sends crash and session reports to the report endpoint. A report that went through gets a
 * `<report>.sent` marker beside it, which the cleanup deletes with it.
 */
object CrashUploader {
    private const val TAG = "urpcrash"
    private const val REPORT_URL = "https://reports.launcher-api.example/api/crash"
    private const val TIMEOUT_MS = 15_000

    private fun marker(report: File) = File(report.path + ".sent")

    @JvmStatic
    fun isSent(report: File): Boolean = marker(report).exists()

    @JvmStatic
    fun markSent(report: File) {
        runCatching { marker(report).createNewFile() }
    }

    /** Posts the report; true once the endpoint took it (HTTP 200) and it is marked sent. */
    @JvmStatic
    fun uploadNow(report: File): Boolean {
        val ok = post(REPORT_URL, report, "text/plain; charset=utf-8")
        if (ok) markSent(report)
        return ok
    }

    /** Sends the reports not sent yet; the first failure stops the round until the next call. */
    suspend fun uploadPending(reports: List<File>) = withContext(Dispatchers.IO) {
        for (report in reports) {
            if (!isSent(report) && !uploadNow(report)) break
        }
    }

    /**
     * Deletes the reports [CleanupRules.prunable] picks, never [shown], with their markers.
     * Returns how many reports went.
     */
    fun prune(reports: List<File>, shown: File?): Int =
        CleanupRules.prunable(reports, shown, ::isSent, System.currentTimeMillis())
            .count { report -> report.delete().also { if (it) marker(report).delete() } }

    /** POSTs [file] to [address] on the report host (under `?name=`); any failure is false. */
    internal fun post(address: String, file: File, type: String): Boolean = runCatching {
        val name = URLEncoder.encode(file.name, "UTF-8")
        val con = URL(Hosts.url("$address?name=$name")).openConnection() as HttpURLConnection
        try {
            con.requestMethod = "POST"
            con.doOutput = true
            con.connectTimeout = TIMEOUT_MS
            con.readTimeout = TIMEOUT_MS
            con.setFixedLengthStreamingMode(file.length())
            con.setRequestProperty("Content-Type", type)
            con.setRequestProperty("User-Agent", "URPMobile/0.41.5")
            con.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
            con.responseCode == 200
        } finally {
            con.disconnect()
        }
    }.onFailure { Log.w(TAG, "${file.name} not sent: $it") }.getOrDefault(false)
}
