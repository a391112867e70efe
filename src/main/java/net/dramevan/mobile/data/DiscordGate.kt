package net.dramevan.mobile.data

import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dramevan.mobile.Hosts
import org.json.JSONObject

/**
 * Discord gate for the game account.
 *
 * Two login flows are supported, chosen by the server's `/mode` answer:
 *  - OAuth2: the user opens [startUrl] and authorizes there;
 *  - device flow: `/code` hands out a short code that the user types in Discord
 *    as `/mobile CODE`.
 *
 * In both cases the app polls `/result` with the same state until it gets an answer.
 */
object DiscordGate {

    // Outcome of a Discord membership check.
    sealed interface Result {
        /** Member of the server; carries the linked identity. */
        data class Joined(val discordId: String, val username: String) : Result
        /** Linked, but not a member of the server. */
        data object NotMember : Result
        /** Banned from the server. */
        data object Banned : Result
        /** The check has not finished yet. */
        data object Pending : Result
        /** The server reported an error; carries its reason. */
        data class Error(val reason: String) : Result
    }

    const val API = "https://portal.example/api/mobile/discord"

    // Invite link to the Discord server.
    const val INVITE = "https://discord.gg/example-invite"

    /**
     * Connect and read each get this limit, so one request can take about 20 s.
     */
    private const val TIMEOUT_MS = 10_000

    /**
     * New random OAuth state (32 alphanumeric chars).
     */
    fun newState(random: SecureRandom = SecureRandom()): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        // 32 draws from 62 symbols give about 190 bits. nextInt(62) has no modulo bias.
        return (1..32).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }

    // URL that starts the OAuth2 flow for the given state.
    fun startUrl(state: String): String = "$API/start?state=$state"

    /** GET /mode - true if the server is running OAuth2 login, false on malformed input. */
    fun parseMode(json: String): Boolean = try {
        JSONObject(json).optBoolean("oauth", false)
    } catch (_: Throwable) { false }

    /** Extracts the 6-character code from the /code response, null if invalid. */
    fun parseCode(json: String): String? {
        val code = try { JSONObject(json).optString("code") } catch (_: Throwable) { null }
        // A missing code gives an empty string from optString, which fails the regex and yields
        // null.
        return code?.takeIf { it.matches(Regex("^[A-Z0-9]{6}$")) }
    }
    // The command the user types in Discord to submit the code.
    fun command(code: String) = "/mobile $code"

    /**
     * Whether the server is running OAuth2 login; false on any non-200 answer.
     */
    suspend fun oauth(): Boolean = withContext(Dispatchers.IO) {
        // A non-200 answer and bad JSON both read as device flow.
        val (code, body) = get("$API/mode"); if (code == 200) parseMode(body) else false
    }

    // Requests the code for the `/mobile` command by `state`
    suspend fun code(state: String): String = withContext(Dispatchers.IO) {
        val (code, body) = get("$API/code?state=$state")
        // The message shows the HTTP status even when a 200 carried a bad code.
        parseCode(body) ?: throw java.io.IOException("Discord code: HTTP $code")
    }

    /** Raw HTTP request. Returns (code, body); 4xx/5xx bodies are kept, a missing body becomes empty. */
    internal fun get(url: String): Pair<Int, String> {
        val conn = URL(Hosts.url(url)).openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.setRequestProperty("User-Agent", "MobileClient/0.41.5")
        try {
            val code = conn.responseCode
            // HttpURLConnection throws from inputStream on 4xx/5xx, so error bodies must be read
            // from errorStream. That stream can be null, which becomes an empty body.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            return code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Parses a /result body into a [Result]. Unknown statuses become [Result.Error]
     * with the server's error text, or the status itself when there is none.
     */
    fun parse(json: String): Result {
        // Malformed JSON is not caught here; JSONException reaches the caller.
        val j = JSONObject(json)
        return when (j.optString("status")) {
            "joined" -> Result.Joined(
                discordId = j.optString("discordId"),
                username = j.optString("username"),
            )
            "not_member" -> Result.NotMember
            "banned" -> Result.Banned
            "pending" -> Result.Pending
            else -> Result.Error(j.optString("error").ifEmpty { j.optString("status") })
        }
    }

    /** One authorization check. HTTP 429 counts as pending; an empty body throws. */
    suspend fun result(state: String): Result = withContext(Dispatchers.IO) {
        val (code, body) = get("$API/result?state=$state")
        // Rate limiting is checked before the empty-body test, so a 429 keeps polling instead of
        // throwing.
        if (code == 429) return@withContext Result.Pending
        // An empty body would make JSONObject throw JSONException, so it is reported as an
        // IOException with the status instead.
        if (body.isEmpty()) throw java.io.IOException("Discord check: HTTP $code")
        parse(body)
    }

    /** True when the gate is on and the user is not verified yet. */
    fun needsCheck(starOn: Boolean, verified: Boolean) = starOn && !verified
}
