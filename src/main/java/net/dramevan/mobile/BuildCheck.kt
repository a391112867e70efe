package net.dramevan.mobile

import android.content.Context
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Checks the APK signature through native code and reports builds signed by
 * another signer, at most once per day.
 */
object BuildCheck {
    private const val REPORT_URL = "https://reports.launcher-api.example/api/copy"
    private const val TIMEOUT_MS = 15_000
    private const val PREFS = "urp_launcher_flags"
    private const val KEY_DAY = "copy_report_day"

    /** Native check result: [state, signers]; "unknown" when native code gives nothing. */
    private val result: Array<String> by lazy {
        // Evaluated once per process; later calls reuse the first native answer.
        NativeBridge.buildCheckOrNull() ?: arrayOf("unknown", "")
    }

    val state: String get() = result[0]
    /**
     * Guards against a native array holding only the state.
     */
    val signers: String get() = if (result.size > 1) result[1] else ""
    /**
     * Any state but "other-signer", including "unknown", counts as official and is never reported.
     */
    val unofficial: Boolean get() = state == "other-signer"

    /**
     * Sends the build details and server to the report endpoint when the build is unofficial
     * and nothing was sent successfully today. Failures are ignored.
     */
    suspend fun reportIfCopy(context: Context, server: String) = withContext(Dispatchers.IO) {
        if (!unofficial) return@withContext
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Whole days since the epoch in UTC, so the day rolls over at UTC midnight and not local
        // midnight. For example, 172,800,000 ms gives day 2.
        val day = System.currentTimeMillis() / 86_400_000L
        // -1 never equals a real day, so a first run always sends.
        if (prefs.getLong(KEY_DAY, -1L) == day) return@withContext
        val label = runCatching {
            context.applicationInfo.loadLabel(context.packageManager).toString()
        }.getOrDefault("")
        val json = JSONObject()
            .put("package", context.packageName)
            .put("label", label)
            .put("versionName", BuildConfig.VERSION_NAME)
            .put("versionCode", BuildConfig.VERSION_CODE)
            .put("state", state)
            .put("signers", signers)
            .put("server", server)
            .put("sdk", Build.VERSION.SDK_INT)
            .toString()
        // Any exception, including a timeout, becomes false and is not thrown to the caller.
        val ok = runCatching {
            val con = URL(Hosts.url(REPORT_URL)).openConnection() as HttpURLConnection
            try {
                con.requestMethod = "POST"
                con.doOutput = true
                con.connectTimeout = TIMEOUT_MS
                con.readTimeout = TIMEOUT_MS
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                con.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
                // Only exactly 200 counts as sent; 201 or 204 is treated as failure.
                con.responseCode == 200
            } finally {
                con.disconnect()
            }
        }.getOrDefault(false)
        // The day is stored only after a 200 reply, so a failed or timed-out send is retried on
        // the next call on the same day.
        if (ok) prefs.edit().putLong(KEY_DAY, day).apply()
    }
}
