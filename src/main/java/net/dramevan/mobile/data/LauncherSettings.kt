package net.dramevan.mobile.data

import net.dramevan.mobile.game.ChatStyle

/**
 * Everything persisted by the launcher, kept as one value object.
 */
data class LauncherSettings(
    val nickname: String = "",
    val fpsLimit: Int = 60,
    val chatTextSp: Int = 13,
    val chatLines: Int = 10,
    val chatBackground: Int = 0,
    val chatEdge: Int = 0,
    val chatHideSeconds: Int = 0,
    val showTouchControls: Boolean = true,
    val hapticFeedback: Boolean = true,
    val biggerMenus: Boolean = true,
    val serverPassword: String = "",
    val chatTimestamps: Boolean = false,
    val showStats: Boolean = false,
    val serverAudio: Boolean = true,
    val loadInBackground: Boolean = true,
    /** Currently selected server, or null if none. */
    val server: ServerAddress? = null,
    val favourites: List<ServerAddress> = emptyList(),
    /** Per-server passwords. */
    val serverPasswords: Map<String, String> = emptyMap(),
    val history: List<ServerBrowser.Played> = emptyList(),
    // Per-server nicknames, same scheme as the passwords above.
    val serverNicknames: Map<String, String> = emptyMap(),
    val browserTab: ServerBrowser.Tab = ServerBrowser.Tab.INTERNET,
    val browserSort: ServerBrowser.Sort = ServerBrowser.Sort.PLAYERS,
    val browserDescending: Boolean = true,
    val browserFilter: ServerBrowser.Filter = ServerBrowser.Filter(),
    /** If non-empty, the signed-in Discord account. */
    val discordId: String = "",
    val discordName: String = "",
) {
    /**
     * True as soon as discordId holds any text; discordName is not consulted, so clearing
     * discordId alone is enough to count the account as signed out.
     */
    val discordVerified: Boolean get() = discordId.isNotEmpty()

    /**
     * Builds a fresh ChatStyle from the five chat fields, in the constructor's argument order; no
     * range checks are applied here.
     */
    fun chatStyle(): ChatStyle =
        ChatStyle(chatTextSp, chatLines, chatBackground, chatEdge, chatHideSeconds)

    companion object {
        // Allowed values for fpsLimit; the default of 60 is one of them, but the constructor does
        // not reject other numbers.
        val FPS_CHOICES = listOf(30, 60, 90)
    }
}
