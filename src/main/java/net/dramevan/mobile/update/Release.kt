package net.dramevan.mobile.update

import org.json.JSONObject

/**
 * A published build of the app, or of the 32-bit helper as [helper]. [url] is where its APK is
 * downloaded; [sha256] may be empty.
 */
data class Release(
    val versionCode: Int,
    /** Builds older than this are refused by the servers and must update. */
    val minVersionCode: Int,
    val versionName: String,
    val notes: String,
    val url: String,
    val size: Long,
    val sha256: String,
    val helper: Release?,
) {
    /**
     * A missing minVersionCode reads as 0, so it gates nothing. The helper is parsed by this same
     * function with the same host, so its url gets the same prefix.
     */
    companion object {
        /** Reads the release endpoint's JSON; [host] goes before the paths it names. */
        fun parse(j: JSONObject, host: String): Release = Release(
            versionCode = j.getInt("versionCode"),
            minVersionCode = j.optInt("minVersionCode", 0),
            versionName = j.getString("versionName"),
            notes = j.optString("notes"),
            url = host + j.getString("url"),
            size = j.optLong("size", 0L),
            sha256 = j.optString("sha256"),
            helper = j.optJSONObject("helper")?.let { parse(it, host) },
        )
    }
}
