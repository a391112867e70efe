package net.dramevan.mobile.files

/**
 * NONE and PLAY_STORE are the only values Finding.fixable excludes.
 */
enum class Fix {
    NONE,             // nothing to act on
    PLAY_STORE,       // manual, not fixable in-app
    REIMPORT_SOUND,
    COPY_GAME_DATA,
    REDOWNLOAD_SAMP_DATA,
    DELETE_FILES,
    DISABLE_MODS,
    RESET_SETTINGS,
    REFETCH_FLAGS,
}
