package net.dramevan.mobile

import java.io.File
import net.dramevan.mobile.helper.Helper32
import net.dramevan.mobile.update.Release

/** State of the helper: not needed, needed, downloading, ready to install, or failed. */
sealed interface HelperState {
    data object None : HelperState
    /**
     * Release is nullable here and in Failed, so these states can exist before any release is
     * known; Downloading and Ready always carry one.
     */
    data class Needed(val need: Helper32.Need, val release: Release?) : HelperState
    data class Downloading(val release: Release, val progress: Float) : HelperState
    /**
     * Holds the downloaded apk file alongside its release.
     */
    data class Ready(val release: Release, val apk: File) : HelperState
    data class Failed(val release: Release?, val message: String) : HelperState
}
