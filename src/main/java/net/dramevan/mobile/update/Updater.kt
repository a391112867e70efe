package net.dramevan.mobile.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dramevan.mobile.Errors
import net.dramevan.mobile.L10n
import net.dramevan.mobile.R
import org.json.JSONObject

/**
 * The app's own updates: the newest release from the update endpoint, and its APK downloaded
 * into cacheDir/updates as `<asset>-<versionName>.apk`, where the cleanup finds old ones.
 */
object Updater {
    /**
     * Prefixed to the endpoint path and to the paths a release names.
     */
    private const val HOST = "https://updates.example"

    /** The app's own APK; the helper's is asked for by its own asset name. */
    private const val APP_ASSET = "urp-mobile"

    /** The newest release; null when the endpoint has none (404). Other failures throw. */
    suspend fun latest(): Release? = withContext(Dispatchers.IO) {
        val conn = GameData.open("$HOST/api/release")
        try {
            when (conn.responseCode) {
                HttpURLConnection.HTTP_OK ->
                    Release.parse(JSONObject(conn.inputStream.bufferedReader().use { it.readText() }), HOST)
                HttpURLConnection.HTTP_NOT_FOUND -> null
                else -> throw IOException("release: HTTP ${conn.responseCode}")
            }
        } finally {
            // In finally, so the connection is released on the 404 and throwing branches too.
            conn.disconnect()
        }
    }

    /**
     * Downloads [release]'s APK under [optionalAssetName] (the app's own when null), checking
     * its SHA-256 when the release gives one. A file already complete is not fetched again.
     * [onProgress]: 0..1.
     */
    suspend fun download(
        context: Context,
        release: Release,
        optionalAssetName: String? = null,
        onProgress: (Float) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val apk = File(dir, "${optionalAssetName ?: APP_ASSET}-${release.versionName}.apk")
        // A file is reused only when the release gives a size and the file has exactly that
        // length. With size 0 an existing file is always fetched again.
        if (release.size > 0 && apk.isFile && apk.length() == release.size) return@withContext apk.also { onProgress(1f) }
        Errors.needSpace(dir, release.size)
        // Written under a .part name so that an interrupted download never has the final name, and
        // never passes the size check above.
        val part = File(apk.path + ".part")
        val sum = GameData.fetch(release.url, part) { read, length ->
            val total = release.size.takeIf { it > 0 } ?: length
            if (total > 0) onProgress((read.toFloat() / total).coerceIn(0f, 1f))
        }
        // An empty sha256 skips the check. Case is ignored so upper- and lower-case hex digests
        // both match.
        if (release.sha256.isNotEmpty() && !sum.equals(release.sha256, ignoreCase = true)) {
            part.delete()
            throw IOException(L10n.s(context, R.string.launch_download_damaged))
        }
        // Deletes any earlier file first, since File.renameTo may fail when the target exists.
        apk.delete()
        if (!part.renameTo(apk)) throw IOException("can't keep ${apk.name}")
        onProgress(1f)
        apk
    }

    /** The system screen where the user allows this app to install APKs. */
    fun allowInstallsIntent(context: Context): Intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 the install permission is granted per app, so the screen is opened
            // for this package. Older versions only have the global switch under security
            // settings.
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
}
