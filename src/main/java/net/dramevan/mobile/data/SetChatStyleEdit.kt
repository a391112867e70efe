/*
 * Returns a suspend edit block that copies each of the five ChatStyle fields into its own
 * preferences key, so the whole style is written together.
 */
package net.dramevan.mobile.data

import androidx.datastore.preferences.core.MutablePreferences
import net.dramevan.mobile.game.ChatStyle

internal fun setChatStyleEdit(style: ChatStyle): suspend MutablePreferences.() -> Unit = {
    set(SettingsRepository.Keys.CHAT_TEXT_SP, style.textSp)
    set(SettingsRepository.Keys.CHAT_LINES, style.lines)
    set(SettingsRepository.Keys.CHAT_BACKGROUND, style.background)
    set(SettingsRepository.Keys.CHAT_EDGE, style.edge)
    set(SettingsRepository.Keys.CHAT_HIDE, style.hideSeconds)
}
