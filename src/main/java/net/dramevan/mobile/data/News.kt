package net.dramevan.mobile.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dramevan.mobile.Hosts
import org.json.JSONArray

/** Fetches and parses the news feed. */
object News {

    /**
     * Shared by connect and read, so a stalled server fails fetch after about 10 seconds per phase
     * instead of hanging the IO thread.
     */
    private const val TIMEOUT_MS = 10_000

    // Links that point at an APK: the news entry's link button and any APK-looking URL
    // inside the body text are both dropped client-side.
    private val APK_URL = Regex("(?i)\\bhttps?://[^\\s]*?(?:\\.(?:apk|xapk|apks)\\b[^\\s]*|app\\.example/dl/mobile/[^\\s]*)")

    /** true when the URL points at an APK download */
    fun isApkLink(url: String): Boolean = APK_URL.containsMatchIn(url.trim())

    /** strips APK type links out of an item */
    internal fun withoutApkLinks(item: NewsItem): NewsItem = item.copy(
        body = APK_URL.replace(item.body, "").replace(Regex("[ \\t]{2,}"), " ").trim(),
        link = if (isApkLink(item.link)) "" else item.link)

    /** @throws Exception on network or parse failure - the caller decides what to show. */
    @Suppress("BlockingMethodInNonBlockingContext") // Network I/O on the IO dispatcher is correct here
    suspend fun fetch(max: Int = 3): List<NewsItem> = withContext(Dispatchers.IO) {
        val conn = URL(Hosts.url("https://app.example/dl/mobile/news.json?store=web")).openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        try {
            // A missing feed counts as no news rather than an error; every other non-200 status
            // throws so the caller can show a failure.
            if (conn.responseCode == 404) emptyList() // No news yet
            else if (conn.responseCode != 200) throw IOException("news: HTTP ${conn.responseCode}")
            else parse(conn.inputStream.bufferedReader().use { it.readText() }).map(::withoutApkLinks).take(max)
        } finally {
            // Runs on success, 404 and throw alike, so the connection is always released.
            conn.disconnect()
        }
    }

    /** News.json shape: `[{date, title, body, tag, link}]`; entries without a title are skipped. */
    internal fun parse(json: String): List<NewsItem> {
        // Throws on malformed JSON or a non-array top level, which fetch passes on to its caller.
        val arr = JSONArray(json)
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // A blank or missing title skips the entry; other missing fields become empty strings.
            NewsItem(
                title = o.optString("title").trim().takeIf { it.isNotEmpty() } ?: return@mapNotNull null,
                body = o.optString("body").trim(),
                date = o.optString("date").trim(),
                tag = o.optString("tag").trim(),
                link = o.optString("link").trim(),
            )
        }
    }
}
