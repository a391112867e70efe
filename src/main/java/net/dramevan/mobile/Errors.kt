package net.dramevan.mobile

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** Classifies failures into short, user-facing categories. */
object Errors {

    enum class Kind { STORAGE_FULL, NO_CONNECTION, TIMEOUT, OTHER }

    /** Walk the cause chain (bounded) until a recognizable category shows up. */
    fun kind(e: Throwable): Kind {
        var cur: Throwable? = e
        var depth = 0
        // At most eight links of the cause chain are checked, which also ends cyclic cause chains.
        while (cur != null && depth++ < 8) {
            val msg = cur.message.orEmpty()
            // Order matters: a no-space message wins over network types, and network failures win
            // over timeouts at the same link.
            when {
                "ENOSPC" in msg || msg.contains("No space left", ignoreCase = true) ->
                    return Kind.STORAGE_FULL
                // TLS failures count as no connection rather than as their own category.
                cur is UnknownHostException || cur is ConnectException ||
                    cur is NoRouteToHostException || "ENETUNREACH" in msg ||
                    "Can't resolve" in msg || cur is SSLException ->
                    return Kind.NO_CONNECTION
                cur is SocketTimeoutException -> return Kind.TIMEOUT
            }
            cur = cur.cause
        }
        // Reached when nothing matched within eight links or the chain ended.
        return Kind.OTHER
    }

    fun describe(context: Context, e: Throwable, fallback: Int): String = when (kind(e)) {
        Kind.STORAGE_FULL -> L10n.s(context, R.string.err_storage_full)
        Kind.NO_CONNECTION -> L10n.s(context, R.string.err_no_connection)
        Kind.TIMEOUT -> L10n.s(context, R.string.err_timeout)
        // For OTHER the exception's own message is shown when it is not blank.
        Kind.OTHER -> e.message?.takeIf { it.isNotBlank() } ?: L10n.s(context, fallback)
    }

    /** Headroom required beyond the requested size. */
    private const val SPARE = 16L * 1024 * 1024

    /**
     * Fail fast (no-space shape) when the target directory can't hold [bytes] of content
     * plus [SPARE] headroom. A free-space read of 0, or one that fails, lets the caller
     * continue. Non-positive sizes make this a no-op.
     */
    @Throws(java.io.IOException::class)
    fun needSpace(dir: File, bytes: Long) {
        if (bytes <= 0) return
        val free = runCatching { dir.usableSpace }.getOrDefault(0L)
        // Example: 10 MB requested needs 26 MB; 20 MB free throws, 0 free passes.
        if (free in 1 until bytes + SPARE) {
            // The "ENOSPC" prefix makes this route through STORAGE_FULL in kind().
            throw java.io.IOException("ENOSPC: $free bytes free, ${bytes + SPARE} needed")
        }
    }
}
