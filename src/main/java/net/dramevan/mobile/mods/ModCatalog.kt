/*
 * Downloads the mod catalog JSON on the IO dispatcher, validates it into Entry records, and
 * derives the build key that entries are matched against. fetch passes the response body to parse,
 * which skips malformed or duplicate entries and trims, clamps or blanks bad fields. buildKey
 * yields the key that Entry.fits checks, and abiOf maps such a key to an Android ABI name. The
 * object keeps no mutable state.
 */
package net.dramevan.mobile.mods

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dramevan.mobile.Hosts
import net.dramevan.mobile.data.GtaBuild
import org.json.JSONArray
import org.json.JSONObject

/**
 * Katalog modov iz mods.json.
 */
object ModCatalog {
    /**
     * Used for both connect and read timeouts, so each phase can stall for up to ten seconds
     * before fetch fails.
     */
    private const val TIMEOUT_MS = 10_000

    /** Dovoljene vrste modov; neznana vrsta postane "pack". */
    val TYPES = setOf("loader", "aml", "native", "lua", "cleo", "pack")

    data class Entry(
        val id: String,
        val name: String,
        val author: String,
        val description: String,
        /** loader | aml | native | lua | cleo | pack */
        val type: String,
        val url: String,
        val page: String,
        val size: Long,
        val sha256: String,        // prazno = manjkajoč ali neveljaven
        val needs: List<String>,   // id-ji, male črke
        val builds: List<String>,  // prazno = vsi; sicer ključi iz buildKey
        val version: String,
    ) {
        // A null key matches every entry, as does an entry with no builds; builds ["2.00-arm64"]
        // fits "2.00-arm64" and null but not "2.00-armv7".
        fun fits(build: String?): Boolean = builds.isEmpty() || build == null || builds.contains(build)

        /** Domena vira brez "www."; prazno ob napaki. */
        val from: String get() = runCatching { URL(url).host.removePrefix("www.") }.getOrDefault("")
    }

    /** 404 = prazen katalog, druge kode razen 200 = napaka. */
    suspend fun fetch(): List<Entry> = withContext(Dispatchers.IO) {
        // disconnect in the finally block runs on every outcome, including HTTP errors and parse
        // exceptions.
        val conn = URL(Hosts.url("https://mods.example/dl/mobile/mods.json")).openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        try {
            when (conn.responseCode) {
                HttpURLConnection.HTTP_NOT_FOUND -> emptyList()
                HttpURLConnection.HTTP_OK -> {
                    // The body is decoded as UTF-8; a JSONException from parse propagates to the
                    // caller.
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    parse(body)
                }
                else -> throw IOException("mods: HTTP ${conn.responseCode}")
            }
        } finally { conn.disconnect() }
    }

    fun parse(json: String): List<Entry> {
        val t = json.trim()
        // Accepts either a bare array or an object holding a "mods" array; an object without it
        // yields an empty list, while text that is neither form throws.
        val arr = if (t.startsWith("[")) JSONArray(t) else JSONObject(t).optJSONArray("mods") ?: JSONArray()
        val out = mutableListOf<Entry>()
        val seen = HashSet<String>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id").trim().lowercase()
            val name = o.optString("name").trim()
            val url = o.optString("url").trim()
            // seen.add runs only after id and name pass, but before the https check, so an id is
            // claimed even when its url is rejected and a later entry with that id is skipped.
            if (!id.matches(Regex("^[a-z0-9._-]{1,64}$")) || name.isEmpty() || !seen.add(id)) continue
            if (!url.startsWith("https://")) continue  // samo https
            out.add(Entry(
                id = id,
                name = name.take(60),
                author = o.optString("author").trim().take(60),
                description = o.optString("description").trim().take(300),
                type = o.optString("type").trim().lowercase()
                    .let { if (it in TYPES) it else "pack" },  // neznana vrsta → pack
                url = url,
                page = o.optString("page").trim().takeIf { it.startsWith("https://") }.orEmpty(),
                size = o.optLong("size", 0).coerceAtLeast(0),
                sha256 = o.optString("sha256").trim().lowercase().takeIf { it.matches(Regex("^[0-9a-f]{64}$")) }.orEmpty(),
                needs = o.optJSONArray("needs").strings().map { it.lowercase() },
                builds = o.optJSONArray("builds").strings(),
                version = o.optString("version").trim().take(20),
            ))
        }
        return out
    }

    /**
     * A null array gives an empty list and blank items are dropped, so builds [""] ends up empty
     * and matches every build.
     */
    private fun JSONArray?.strings(): List<String> =
        if (this == null) emptyList() else (0 until length()).mapNotNull { optString(it).trim().ifEmpty { null } }

    /**
     * Build ključ: neprazen ključ iz tablice, sicer MAJOR.MINOR iz versionName
     * + ABI po elfBits (32 → armv7, 64 → arm64).
     */
    fun buildKey(build: GtaBuild?): String? {
        if (build == null) return null
        // A non-empty table key wins over any key derived from versionName.
        build.table?.key?.takeIf { it.isNotEmpty() }?.let { return it }
        // Only the leading digits count: "2.10b" gives "2.10", while a name without MAJOR.MINOR
        // returns null.
        val match = Regex("^(\\d+)\\.(\\d+)").find(build.versionName) ?: return null
        val majorMinor = "${match.groupValues[1]}.${match.groupValues[2]}"
        // For example, "2.10" with elfBits 64 becomes "2.10-arm64"; any other width returns null,
        // which fits treats as matching everything.
        return when (build.elfBits) {
            32 -> "$majorMinor-armv7"
            64 -> "$majorMinor-arm64"
            else -> null
        }
    }

    /** Build ključ → Android ABI. */
    fun abiOf(key: String?): String? = when {
        // Table keys without either suffix map to null.
        key == null -> null
        key.endsWith("-arm64") -> "arm64-v8a"
        key.endsWith("-armv7") -> "armeabi-v7a"
        else -> null
    }
}
