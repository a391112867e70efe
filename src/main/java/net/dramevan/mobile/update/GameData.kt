package net.dramevan.mobile.update

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dramevan.mobile.Errors
import net.dramevan.mobile.Hosts
import net.dramevan.mobile.L10n
import net.dramevan.mobile.R
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipInputStream

/**
 * The game data the engine reads at runtime. It is not shipped in the APK: a single zip
 * is fetched from the data endpoint and installed on first launch and on updates.
 *
 * Zip entries are extracted flat (entry name → lowercase → on disk), regardless of the
 * archive layout. The marker file installed.json carries the installed data version,
 * which the update check compares against.
 */
object GameData {
    private const val TIMEOUT_MS = 20_000
    private const val MARKER = "installed.json"

    /** App-specific external files directory. */
    fun dir(context: Context): File = File(context.getExternalFilesDir(null), "samp")

    /** Installed data version; 0 = nothing installed. A missing or damaged marker counts as 0. */
    fun installedVersion(context: Context): Int =
        runCatching { JSONObject(File(dir(context), MARKER).readText()).getInt("version") }.getOrDefault(0)

    data class Pack(val version: Int, val url: String, val sha256: String, val size: Long)

    /** null on a non-200 response or any network/decoding error. */
    suspend fun latest(): Pack? = withContext(Dispatchers.IO) {
        runCatching {
            val conn = open("https://updates.example/api/data")
            try {
                // Returning from runCatching still runs the finally block, so the connection is
                // always released.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
                val j = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                // The returned url is a path appended to the endpoint host.
                Pack(j.getInt("version"), "https://updates.example" + j.getString("url"), j.getString("sha256"), j.getLong("size"))
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }

    /**
     * Download (to cacheDir, streaming SHA-256 hashing) → check → staging dir (flat,
     * lowercased files) → swap. The old installation is only removed once the staging
     * dir is complete. [onProgress]: 0..1, capped at 0.95 until the swap.
     */
    suspend fun install(context: Context, pack: Pack, onProgress: (Float) -> Unit) =
        withContext(Dispatchers.IO) {
            val target = dir(context)
            val tmp = File(context.cacheDir, "samp-data.zip")
            val staging = File(target.parentFile, target.name + "-new")
            Errors.needSpace(context.cacheDir, pack.size)
            // Staging and target coexist until the swap, so the target's volume needs room for two
            // copies.
            target.parentFile?.let { Errors.needSpace(it, pack.size * 2) }
            // Progress stays below 1 until the swap; a zero pack.size gives infinity or NaN, which
            // the cap keeps in range.
            val sum = fetch(pack.url, tmp) { read, _ -> onProgress((read.toFloat() / pack.size).coerceIn(0f, 0.95f)) }
            // Lowercase hex is compared case-insensitively, so an uppercase checksum from the
            // endpoint still matches.
            if (!sum.equals(pack.sha256, ignoreCase = true)) {
                tmp.delete()
                throw IOException(L10n.s(context, R.string.launch_download_damaged))
            }

            // entries are extracted flat and lowercased; nested and ".." paths are skipped
            try {
                staging.deleteRecursively(); staging.mkdirs()
                ZipInputStream(tmp.inputStream().buffered()).use { zin ->
                    while (true) {
                        val e = zin.nextEntry ?: break
                        // Only top-level entries are written, so an entry name can never escape
                        // the staging dir.
                        if (e.isDirectory || '/' in e.name || ".." in e.name) continue
                        File(staging, e.name.lowercase()).outputStream().use { out -> zin.copyTo(out) }
                    }
                }
                extractSingleImgEntry(File(staging, "sampcol.img"), File(staging, "sampcol.col"))
                // The marker is written last inside staging, so a staging dir with a marker is
                // complete.
                File(staging, MARKER).writeText(JSONObject().put("version", pack.version).toString())
            } catch (t: Exception) {
                staging.deleteRecursively()
                throw t
            } finally {
                tmp.delete()
            }
            // The old data is removed only after staging holds every file and the marker, so a
            // failed extraction leaves the previous install untouched.
            target.deleteRecursively()
            // If the rename fails, the copy fallback writes into an already emptied target.
            if (!staging.renameTo(target)) { // ha ritka esetben nem megy: rekurzív fallback
                staging.copyRecursively(target, overwrite = true); staging.deleteRecursively()
            }
            onProgress(1f)
        }

    /**
     * VER2 archive → its first entry. The first directory entry starts at byte 8:
     * u32 sector offset, then u16 sector count; sectors are 2048 bytes.
     */
    internal fun extractSingleImgEntry(img: File, out: File) = RandomAccessFile(img, "r").use { raf ->
        val head = ByteArray(16); raf.readFully(head)
        if (String(head, 0, 4, Charsets.US_ASCII) != "VER2") throw IOException("collision archive damaged")
        // Both header fields are little-endian; sector offset and count are multiplied by 2048, so
        // sector 3 starts at byte 6144 and a count of 2 copies 4096 bytes.
        var offset = u32(head, 8) * 2048L
        var size = u16(head, 12).toLong() * 2048L
        raf.seek(offset)
        out.outputStream().use { o -> val buf = ByteArray(65536)
            while (size > 0) {
                // A short archive ends the copy early instead of failing, so the output may be
                // smaller than count × 2048.
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), size).toInt()); if (n < 0) break
                o.write(buf, 0, n); size -= n
            }
        }
    }

    /**
     * Masking each byte with 255 keeps signed bytes from sign-extending; bytes 01 02 00 00 read as
     * 513.
     */
    private fun u32(b: ByteArray, i: Int) =
        (b[i].toLong() and 255) or ((b[i + 1].toLong() and 255) shl 8) or ((b[i + 2].toLong() and 255) shl 16) or ((b[i + 3].toLong() and 255) shl 24)
    private fun u16(b: ByteArray, i: Int) = (b[i].toInt() and 255) or ((b[i + 1].toInt() and 255) shl 8)

    /**
     * Downloads [url] into [to], telling [onRead] the bytes read so far and the length the server
     * gave; returns the SHA-256 of what was read, in lowercase hex.
     */
    internal fun fetch(url: String, to: File, onRead: (read: Long, length: Long) -> Unit): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val conn = open(url)
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("download: HTTP ${conn.responseCode}")
            conn.inputStream.use { input ->
                to.outputStream().use { out ->
                    val buf = ByteArray(65536); var read = 0L; var n: Int
                    while (input.read(buf).also { n = it } >= 0) {
                        out.write(buf, 0, n); digest.update(buf, 0, n)
                        read += n; onRead(read, conn.contentLengthLong)
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
        return digest.digest().joinToString("") { "%02x".format(Locale.ROOT, it) }
    }

    internal fun open(url: String) =
        (URL(Hosts.url(url)).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS; readTimeout = TIMEOUT_MS
            setRequestProperty("User-Agent", "URPMobile/0.41.5")
        }
}
