package net.dramevan.mobile.data

import android.content.Context
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import net.dramevan.mobile.game.ChatStyle

/**
 * Launcher settings, backed by Preferences DataStore.
 */
class SettingsRepository(context: Context) {

    /**
     * The application context is used so the repository does not hold on to a shorter-lived
     * context such as an activity.
     */
    private val store = context.applicationContext.urpDataStore

    /**
     * The flow emits the whole settings object again on every write to the store, even a write to
     * an unrelated key.
     */
    val settings: Flow<LauncherSettings> = store.data.map { it.urpSettings(this) }

    /** Splits stored `key|value` lines into a map; lines without a key are skipped. */
    internal fun pairs(lines: Set<String>?): Map<String, String> =
        (lines ?: emptySet()).mapNotNull { line ->
            val i = line.indexOf('|')
            // Requiring `i > 0` drops lines that start with `|` or have none, so an empty key
            // never enters the map. Duplicate keys keep the last line seen, and set order decides
            // which that is.
            if (i > 0) line.substring(0, i) to line.substring(i + 1) else null
        }.toMap()

    /** Stores a server as `key|name`, with `|` in the name replaced by a space. */
    internal fun encode(address: ServerAddress): String =
        address.key + "|" + address.name.replace('|', ' ')

    internal fun decode(line: String): ServerAddress {
        // Unlike `pairs`, a line without `|` is still decoded, as a key with an empty name.
        val i = line.indexOf('|')
        return ServerAddress.parse(
            if (i >= 0) line.substring(0, i) else line,
            if (i >= 0) line.substring(i + 1) else "",
        )
    }

    suspend fun setNickname(value: String) = store.edit { it[Keys.NICKNAME] = value }

    suspend fun setFpsLimit(value: Int) = store.edit { it[Keys.FPS_LIMIT] = value }

    /**
     * The chat style writes its own keys into the same edit, so all its fields change together.
     */
    suspend fun setChatStyle(value: ChatStyle) = store.edit { value.write(it) }

    suspend fun setShowTouchControls(value: Boolean) =
        store.edit { it[Keys.TOUCH_CONTROLS] = value }

    suspend fun setHapticFeedback(value: Boolean) = store.edit { it[Keys.HAPTICS] = value }

    suspend fun setBiggerMenus(value: Boolean) = store.edit { it[Keys.BIGGER_MENUS] = value }

    suspend fun setServerPassword(value: String) =
        store.edit { it[Keys.SERVER_PASSWORD] = value }

    suspend fun setChatTimestamps(value: Boolean) =
        store.edit { it[Keys.CHAT_TIMESTAMPS] = value }

    suspend fun setShowStats(value: Boolean) = store.edit { it[Keys.SHOW_STATS] = value }

    suspend fun setServerAudio(value: Boolean) = store.edit { it[Keys.SERVER_AUDIO] = value }

    suspend fun setLoadInBackground(value: Boolean) =
        store.edit { it[Keys.LOAD_IN_BACKGROUND] = value }

    suspend fun setServer(value: ServerAddress) =
        store.edit { it[Keys.SERVER] = encode(value) }

    /** Store the password for [server], keyed by the server's key. */
    suspend fun setServerPasswordFor(server: ServerAddress, password: String) =
        store.edit { edit ->
            val next = (edit[Keys.SERVER_PASSWORDS] ?: emptySet())
                .pairs()
                .toMutableMap()
            // An empty password deletes the entry instead of storing an empty value, so a missing
            // entry and an empty one read back the same.
            if (password.isEmpty()) next.remove(server.key) else next[server.key] = password
            // Entries are rebuilt as `key|password` and read back by splitting at the first `|`,
            // so a `|` inside the password survives while the key must contain none. Writing the
            // whole set back replaces the old one, so a removed key is gone after this edit.
            edit[Keys.SERVER_PASSWORDS] = next.map { (k, v) -> "$k|$v" }.toSet()
        }

    /**
     * Record that the player just connected to [server] at [now].
     */
    suspend fun addPlayed(server: ServerAddress, now: Long) =
        store.edit { edit ->
            val existing = (edit[Keys.HISTORY] ?: emptySet())
                .mapNotNull { line -> ServerBrowser.decodePlayed(line) }
                .sortedByDescending { it.lastPlayed }
            // The history is a string set, so order is not kept on disk. Entries are sorted newest
            // first before merging and lose that order again when stored.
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
        store.edit { it[Keys.SERVER_NICKNAMES] = serverNicknameEdits(it[Keys.SERVER_NICKNAMES], server, nickname) }

    suspend fun setBrowser(
        tab: ServerBrowser.Tab,
        sort: ServerBrowser.Sort,
        descending: Boolean,
        filter: ServerBrowser.Filter,
    ) = store.edit {
        // Enums are stored by `name`, so renaming a constant changes what is saved and what older
        // stored values match.
        it[Keys.BROWSER_TAB] = tab.name
        it[Keys.BROWSER_SORT] = sort.name
        it[Keys.BROWSER_DESCENDING] = descending
        it[Keys.FILTER_NOT_FULL] = filter.notFull
        it[Keys.FILTER_NOT_EMPTY] = filter.notEmpty
        it[Keys.FILTER_NO_PASSWORD] = filter.noPassword
        it[Keys.FILTER_OPEN_MP] = filter.openMultiplayer
        it[Keys.FILTER_LANGUAGE] = filter.language
    }

    /**
     * The id and name are written in one edit, so readers see either both new values or both old
     * ones.
     */
    suspend fun setDiscord(id: String, name: String) = store.edit {
        it[Keys.DISCORD_ID] = id
        it[Keys.DISCORD_NAME] = name
    }

    suspend fun setFavourite(value: ServerAddress, on: Boolean) =
        store.edit {
            val current = it[Keys.FAVOURITES] ?: emptySet()
            // Removal compares the encoded line, so a favourite stored under an older name for the
            // same key is not removed here.
            it[Keys.FAVOURITES] = if (on) current + encode(value) else current - encode(value)
        }

    private object Keys {
        /**
         * These names are the on-disk keys; changing one leaves the value saved under the old name
         * unread.
         */
        val NICKNAME = PreferencesKeys.stringKey("nickname")
        val FPS_LIMIT = PreferencesKeys.intKey("fps_limit")
        val CHAT_SIZE = PreferencesKeys.intKey("chat_size")
        val CHAT_TEXT_SP = PreferencesKeys.intKey("chat_text_sp")
        val CHAT_LINES = PreferencesKeys.intKey("chat_lines")
        val CHAT_BACKGROUND = PreferencesKeys.intKey("chat_background")
        val CHAT_EDGE = PreferencesKeys.intKey("chat_edge")
        val CHAT_HIDE = PreferencesKeys.intKey("chat_hide_seconds")
        val TOUCH_CONTROLS = PreferencesKeys.booleanKey("show_touch_controls")
        val HAPTICS = PreferencesKeys.booleanKey("haptic_feedback")
        val BIGGER_MENUS = PreferencesKeys.booleanKey("bigger_menus")
        val SERVER_PASSWORD = PreferencesKeys.stringKey("server_password")
        val CHAT_TIMESTAMPS = PreferencesKeys.booleanKey("chat_timestamps")
        val SHOW_STATS = PreferencesKeys.booleanKey("show_stats")
        val SERVER_AUDIO = PreferencesKeys.booleanKey("server_audio")
        val LOAD_IN_BACKGROUND = PreferencesKeys.booleanKey("load_in_background")
        val SERVER = PreferencesKeys.stringKey("server")
        val FAVOURITES = PreferencesKeys.stringSetKey("favourites")
        val SERVER_PASSWORDS = PreferencesKeys.stringSetKey("server_passwords")
        val HISTORY = PreferencesKeys.stringSetKey("history")
        val SERVER_NICKNAMES = PreferencesKeys.stringSetKey("server_nicknames")
        val BROWSER_TAB = PreferencesKeys.stringKey("browser_tab")
        val BROWSER_SORT = PreferencesKeys.stringKey("browser_sort")
        val BROWSER_DESCENDING = PreferencesKeys.booleanKey("browser_descending")
        val FILTER_NOT_FULL = PreferencesKeys.booleanKey("filter_not_full")
        val FILTER_NOT_EMPTY = PreferencesKeys.booleanKey("filter_not_empty")
        val FILTER_NO_PASSWORD = PreferencesKeys.booleanKey("filter_no_password")
        val FILTER_OPEN_MP = PreferencesKeys.booleanKey("filter_open_mp")
        val FILTER_LANGUAGE = PreferencesKeys.stringKey("filter_language")
        val DISCORD_ID = PreferencesKeys.stringKey("discord_id")
        val DISCORD_NAME = PreferencesKeys.stringKey("discord_name")
    }
}
