package net.dramevan.mobile.data

/** The detected state of GTA on the device. */
sealed interface GtaStatus {
    data object Checking : GtaStatus
    data object NotInstalled : GtaStatus
    /**
     * versionName may be null; build and copy default to null and false when not supplied.
     */
    data class Installed(
        val versionName: String?,
        val versionCode: Long,
        val build: GtaBuild? = null,
        val copy: Boolean = false,
    ) : GtaStatus
}
