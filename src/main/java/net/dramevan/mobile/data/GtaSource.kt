package net.dramevan.mobile.data

/**
 * Where the game's activities come from: the installed package, or the
 * pass-through copy when the package is gone. [themeOf] gives the theme
 * resource of an activity class, 0 when it can't be found.
 */
class GtaSource(
    val sourceDir: String,
    val nativeLibraryDir: String,
    val versionName: String,
    val versionCode: Long,
    val copy: Boolean,
    val themeOf: (component: String) -> Int,
)
