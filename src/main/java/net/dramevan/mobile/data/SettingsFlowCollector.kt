/*
 * Turns each raw preferences snapshot into one LauncherSettings value and passes it to the
 * downstream collector. Any entry that is absent or unusable is filled from a default-constructed
 * LauncherSettings. Saved servers, favourites and per-server pairs are decoded through the
 * repository, and played-server history through ServerBrowser, so this collector only maps and
 * orders the data.
 */
package net.dramevan.mobile.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import net.dramevan.mobile.data.SettingsRepository.Keys as K
import net.dramevan.mobile.game.ChatStyle

/**
 * SettingsFlow creates one instance per collection. It holds no state of its own, so each emission
 * is mapped independently of earlier snapshots.
 */
class SettingsFlowCollector(
    private val downstream: FlowCollector<LauncherSettings>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    /**
     * fpsLimit is kept only when it is one of LauncherSettings.FPS_CHOICES, otherwise the default
     * is used. chatTextSp prefers the stored sp value. If that is missing, it converts CHAT_SIZE
     * through ChatStyle.spForSize, and only then falls back to the default. So a snapshot holding
     * only CHAT_SIZE still yields a text size.
     */
    override suspend fun emit(value: Preferences) {
        // A fresh default instance per snapshot supplies the fallback for every field whose key is
        // missing.
        val defaults = LauncherSettings()
        // Favourites that fail to decode are dropped and the rest are sorted by serverNameOrder.
        // History is ordered by last played, newest first. A stored tab or sort name matching no
        // enum entry falls back to the default. A blank filter language becomes null.
        downstream.emit(
            LauncherSettings(
                nickname = value[K.NICKNAME] ?: defaults.nickname,
                fpsLimit = value[K.FPS_LIMIT]?.takeIf { it in LauncherSettings.FPS_CHOICES } ?: defaults.fpsLimit,
                chatTextSp = value[K.CHAT_TEXT_SP] ?: value[K.CHAT_SIZE]?.let { ChatStyle.spForSize(it) } ?: defaults.chatTextSp,
                chatLines = value[K.CHAT_LINES] ?: defaults.chatLines,
                chatBackground = value[K.CHAT_BACKGROUND] ?: defaults.chatBackground,
                chatEdge = value[K.CHAT_EDGE] ?: defaults.chatEdge,
                chatHideSeconds = value[K.CHAT_HIDE] ?: defaults.chatHideSeconds,
                showTouchControls = value[K.TOUCH_CONTROLS] ?: defaults.showTouchControls,
                hapticFeedback = value[K.HAPTICS] ?: defaults.hapticFeedback,
                biggerMenus = value[K.BIGGER_MENUS] ?: defaults.biggerMenus,
                serverPassword = value[K.SERVER_PASSWORD] ?: defaults.serverPassword,
                chatTimestamps = value[K.CHAT_TIMESTAMPS] ?: defaults.chatTimestamps,
                showStats = value[K.SHOW_STATS] ?: defaults.showStats,
                serverAudio = value[K.SERVER_AUDIO] ?: defaults.serverAudio,
                loadInBackground = value[K.LOAD_IN_BACKGROUND] ?: defaults.loadInBackground,
                server = value[K.SERVER]?.let(repository::decode),
                favourites = value[K.FAVOURITES].orEmpty()
                    .mapNotNull(repository::decode).sortedWith(serverNameOrder),
                serverPasswords = repository.pairs(value[K.SERVER_PASSWORDS]),
                history = value[K.HISTORY].orEmpty()
                    .mapNotNull(ServerBrowser::decodePlayed).sortedWith(playedByLastPlayedDescending),
                serverNicknames = repository.pairs(value[K.SERVER_NICKNAMES]),
                browserTab = value[K.BROWSER_TAB]?.let { name -> ServerBrowser.Tab.entries.firstOrNull { it.name == name } } ?: defaults.browserTab,
                browserSort = value[K.BROWSER_SORT]?.let { name -> ServerBrowser.Sort.entries.firstOrNull { it.name == name } } ?: defaults.browserSort,
                browserDescending = value[K.BROWSER_DESCENDING] ?: defaults.browserDescending,
                browserFilter = ServerBrowser.Filter(
                    notFull = value[K.FILTER_NOT_FULL] ?: false,
                    notEmpty = value[K.FILTER_NOT_EMPTY] ?: false,
                    noPassword = value[K.FILTER_NO_PASSWORD] ?: false,
                    openMpOnly = value[K.FILTER_OPEN_MP] ?: false,
                    language = value[K.FILTER_LANGUAGE]?.takeIf { it.isNotBlank() },
                ),
                discordId = value[K.DISCORD_ID] ?: "",
                discordName = value[K.DISCORD_NAME] ?: "",
            ),
        )
    }
}
