package net.dramevan.mobile.files

import java.io.File

/**
 * The SA-MP data folder on the device; installed.json marks an install as done.
 */
object SampDataRules {

    const val MARKER = "installed.json"

    /** Which pieces an install of this folder fails to provide; empty means complete. */
    fun missing(dir: File): List<String> {
        val missing = ArrayList<String>()
        if (!File(dir, MARKER).isFile) missing += MARKER
        // length() is 0 for a missing file as well, so absent and empty are reported alike.
        for (name in listOf("samp.ide", "sampcol.col")) if (File(dir, name).length() == 0L) missing += name
        // Either archive is enough; samp.img is reported only when both are empty.
        if (File(dir, "samp.img").length() == 0L && File(dir, "gta3.img").length() == 0L) missing += "samp.img"
        // Order is marker, then samp.ide, sampcol.col, samp.img.
        return missing
    }
}
