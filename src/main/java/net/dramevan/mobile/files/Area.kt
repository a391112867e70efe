package net.dramevan.mobile.files

import androidx.annotation.StringRes
import net.dramevan.mobile.R

/** The top-level folders a file can belong to. `title` is a string resource id, not English text. */
enum class Area(@param:StringRes val title: Int) {
    GTA(R.string.files_area_gta),
    GAME_DATA(R.string.files_area_game_data),
    SOUND(R.string.files_area_sound),
    SAMP_DATA(R.string.files_area_samp_data),
    MODELS(R.string.files_area_models),
    MODS(R.string.files_area_mods),
    SETTINGS(R.string.files_area_settings),
    FLAGS(R.string.files_area_flags),
}
