package net.dramevan.mobile.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import net.dramevan.mobile.game.AccessSettings

/**
 * Accessibility settings, readable at draw time. The cache is populated on
 * first compose and re-read on resume, so the running host picks up a
 * settings change without an app restart.
 */
object UrpAccess {
    /**
     * Backed by Compose state, so composables reading it recompose when set publishes a new value.
     */
    var settings: AccessSettings by mutableStateOf(AccessSettings.defaults())
        private set

    /** True once [settings] has been set or loaded. */
    private var loaded = false

    /** Set the accessibility settings directly. */
    fun set(s: AccessSettings) {
        settings = s
        // Also marks a directly set value as loaded, so a later loadOnce will not overwrite it.
        loaded = true
    }

    /**
     * Loads the settings from [dataDir] unless they were already set.
     */
    fun loadOnce(dataDir: String) {
        if (!loaded) set(AccessSettings.load(dataDir))
    }

    /**
     * Re-reads the settings from [dataDir] and publishes them only when they
     * changed.
     */
    fun reload(dataDir: String) {
        // Reads fresh values on every call; publishing only on inequality avoids recomposing when
        // nothing changed.
        val fresh = AccessSettings.load(dataDir)
        if (fresh != settings) set(fresh)
    }

    /** Whether the colour aid is enabled. */
    val aid: Boolean get() = settings.colourAid()
}
