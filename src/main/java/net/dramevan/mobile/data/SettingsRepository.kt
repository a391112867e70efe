/*
 * Keeps the launcher's settings in a Preferences DataStore and exposes them as one Flow of
 * LauncherSettings. Every setter is a suspend call that runs a single store.edit transaction,
 * either inline or through a helper edit function, so each change is written atomically.
 * Per-server data such as favourites, passwords, nicknames and play history lives in string sets
 * of `key|value` lines, which pairs, encode and decode convert to and from. Keys holds the on-disk
 * names, so renaming one leaves any value already stored under the old name unread.
 */
package net.dramevan.mobile.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import net.dramevan.mobile.game.ChatStyle

/**
 * Launcher settings, backed by Preferences DataStore.
 */
class SettingsRepository(context: Context) {

    /**
     * The store is reached through the application context rather than the context passed in.
     */
    private val store = context.applicationContext.urpDataStore

    /**
     * Built once at construction; it is handed this, so SettingsFlow can reach the internal
     * helpers when it maps store.data.
     */
    val settings: Flow<LauncherSettings> = SettingsFlow(store.data, this)

    /** Splits stored `key|value` lines into a map; lines without a key are skipped. */
    internal fun pairs(lines: Set<String>?): Map<String, String> =
        (lines ?: emptySet()).mapNotNull { line ->
            val i = line.indexOf('|')
            // Only the first `|` splits the line. "a|b|c" gives "a" to "b|c", while "|x" (i = 0)
            // and "abc" (i = -1) are dropped. If two lines share a key, toMap keeps whichever
            // comes last in the set's iteration order.
            if (i > 0) line.substring(0, i) to line.substring(i + 1) else null
        }.toMap()

    /** Stores a server as `key|name`, with `|` in the name replaced by a space. */
    internal fun encode(address: ServerAddress): String =
        address.key + "|" + address.name.replace('|', ' ')

    /**
     * Unlike pairs, a line without `|` is taken whole as the key with an empty name, and a leading
     * `|` gives an empty key. "host:7777|Lobby" splits into "host:7777" and "Lobby". The result is
     * null whenever ServerAddress.parse rejects the parts.
     */
    internal fun decode(line: String): ServerAddress? {
        val i = line.indexOf('|')
        return ServerAddress.parse(
            if (i >= 0) line.substring(0, i) else line,
            if (i >= 0) line.substring(i + 1) else "",
        )
    }

    suspend fun setNickname(value: String) = store.edit(setNicknameEdit(value))

    suspend fun setFpsLimit(value: Int) = store.edit(setFpsLimitEdit(value))

    suspend fun setChatStyle(value: ChatStyle) = store.edit(setChatStyleEdit(value))

    /**
     * Some setters pass a lambda that calls an apply helper, and others pass a function built by a
     * matching Edit helper. Both forms run inside the same single edit transaction.
     */
    suspend fun setShowTouchControls(value: Boolean) =
        store.edit { applyShowTouchControls(it, value) }

    suspend fun setHapticFeedback(value: Boolean) = store.edit(setHapticFeedbackEdit(value))

    /**
     * The only setter here that writes its key inline.
     */
    suspend fun setBiggerMenus(value: Boolean) = store.edit { it[Keys.BIGGER_MENUS] = value }

    suspend fun setServerPassword(value: String) =
        store.edit { applyServerPassword(it, value) }

    suspend fun setChatTimestamps(value: Boolean) = store.edit(setChatTimestampsEdit(value))

    suspend fun setShowStats(value: Boolean) = store.edit { applyShowStats(it, value) }

    suspend fun setServerAudio(value: Boolean) = store.edit { applyServerAudio(it, value) }

    suspend fun setLoadInBackground(value: Boolean) = store.edit(setLoadInBackgroundEdit(value))

    /** null clears the saved server. */
    suspend fun setServer(value: ServerAddress?) = store.edit(setServerEdit(value, this))

    /**
     * Store the password for [server], keyed by the server's key. An empty password deletes the
     * entry, so a missing entry and an empty one read back the same.
     */
    suspend fun setServerPasswordFor(server: ServerAddress, password: String) =
        store.edit { applyServerPasswordFor(it, password, server) }

    /**
     * Record that the player just connected to [server] at [now].
     */
    suspend fun addPlayed(server: ServerAddress, now: Long) =
        store.edit { edit ->
            val existing = (edit[Keys.HISTORY] ?: emptySet())
                .mapNotNull { line -> ServerBrowser.decodePlayed(line) }
                .sortedByDescending { it.lastPlayed }
            // The set is rebuilt in full. Stored lines that decodePlayed cannot read are dropped
            // from it. The rest are sorted newest first before ServerBrowser.played merges in this
            // visit, because the stored set keeps no order.
            edit[Keys.HISTORY] =
                ServerBrowser.played(existing, server, now).map { ServerBrowser.encodePlayed(it) }.toSet()
        }

    /** Forget one server from the recently-played list, or all of them. */
    suspend fun forgetPlayed(server: ServerAddress?) =
        store.edit { edit ->
            if (server == null) edit.remove(Keys.HISTORY)
            else edit[Keys.HISTORY] = (edit[Keys.HISTORY] ?: emptySet())
                .filter { ServerBrowser.decodePlayed(it)?.address?.key != server.key }
                .toSet()
        }

    /** Local display alias for a server. */
    suspend fun setServerNickname(server: ServerAddress, nickname: String) =
        store.edit { applyServerNickname(it, nickname, server) }

    /**
     * All four browser choices are written in one transaction, so a reader never sees a tab from
     * one call mixed with a sort from another.
     */
    suspend fun setBrowser(
        tab: ServerBrowser.Tab,
        sort: ServerBrowser.Sort,
        descending: Boolean,
        filter: ServerBrowser.Filter,
    ) = store.edit(setBrowserEdit(tab, sort, descending, filter))

    suspend fun setDiscord(id: String, name: String) = store.edit(setDiscordEdit(id, name))

    /** An older entry for the same server key is replaced, whatever name it was stored under. */
    suspend fun setFavourite(value: ServerAddress, on: Boolean) =
        store.edit(setFavouriteEdit(on, this, value))

    /**
     * The strings are the names persisted on disk, and each must stay unique across all the keys.
     */
    internal object Keys {
        val NICKNAME = stringPreferencesKey("nickname")
        val FPS_LIMIT = intPreferencesKey("fps_limit")
        val CHAT_SIZE = intPreferencesKey("chat_size")
        val CHAT_TEXT_SP = intPreferencesKey("chat_text_sp")
        val CHAT_LINES = intPreferencesKey("chat_lines")
        val CHAT_BACKGROUND = intPreferencesKey("chat_background")
        val CHAT_EDGE = intPreferencesKey("chat_edge")
        val CHAT_HIDE = intPreferencesKey("chat_hide_seconds")
        val TOUCH_CONTROLS = booleanPreferencesKey("show_touch_controls")
        val HAPTICS = booleanPreferencesKey("haptic_feedback")
        val BIGGER_MENUS = booleanPreferencesKey("bigger_menus")
        val SERVER_PASSWORD = stringPreferencesKey("server_password")
        val CHAT_TIMESTAMPS = booleanPreferencesKey("chat_timestamps")
        val SHOW_STATS = booleanPreferencesKey("show_stats")
        val SERVER_AUDIO = booleanPreferencesKey("server_audio")
        val LOAD_IN_BACKGROUND = booleanPreferencesKey("load_in_background")
        val SERVER = stringPreferencesKey("server")
        // These four are string sets with one encoded line per server, not single values.
        val FAVOURITES = stringSetPreferencesKey("favourites")
        val SERVER_PASSWORDS = stringSetPreferencesKey("server_passwords")
        val HISTORY = stringSetPreferencesKey("history")
        val SERVER_NICKNAMES = stringSetPreferencesKey("server_nicknames")
        val BROWSER_TAB = stringPreferencesKey("browser_tab")
        val BROWSER_SORT = stringPreferencesKey("browser_sort")
        val BROWSER_DESCENDING = booleanPreferencesKey("browser_descending")
        // The browser filter is spread over these separate entries, with four booleans and a
        // language string.
        val FILTER_NOT_FULL = booleanPreferencesKey("filter_not_full")
        val FILTER_NOT_EMPTY = booleanPreferencesKey("filter_not_empty")
        val FILTER_NO_PASSWORD = booleanPreferencesKey("filter_no_password")
        val FILTER_OPEN_MP = booleanPreferencesKey("filter_open_mp")
        val FILTER_LANGUAGE = stringPreferencesKey("filter_language")
        // The id and name live under two separate keys; setDiscord takes both in one call.
        val DISCORD_ID = stringPreferencesKey("discord_id")
        val DISCORD_NAME = stringPreferencesKey("discord_name")
    }
}
