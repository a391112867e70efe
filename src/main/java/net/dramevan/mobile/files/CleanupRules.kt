package net.dramevan.mobile.files

import java.io.File

/**
 * Decisions on which downloaded updates and crash reports the cleanup removes.
 */
object CleanupRules {

    /** Age after which a report may be pruned, whether it was sent or not. */
    const val MAX_REPORT_AGE_MS: Long = 30L * 24 * 60 * 60 * 1000

    /** How many of the newest already-sent reports are kept. */
    const val KEEP_SENT: Int = 10

    /** A downloaded update file name; group 1 is its version. */
    private val UPDATE_APK = Regex("""^urp-mobile-(.+)\.apk$""")

    /** Dotted versions, compared part by part as numbers so `2.14.0` is newer than `2.9.1`. */
    fun compareVersions(a: String, b: String): Int {
        val pa = a.split('.').map { it.toIntOrNull() ?: 0 }
        val pb = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val d = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        return 0
    }

    /**
     * The files in [dir] that can go: every file except the newest downloaded update whose
     * version is newer than [installed].
     */
    fun oldUpdates(dir: File, installed: String): List<File> {
        val files = dir.listFiles()?.filter { it.isFile } ?: return emptyList()
        val versions = files
            .mapNotNull { f -> UPDATE_APK.matchEntire(f.name)?.let { f to it.groupValues[1] } }
            .filter { (_, v) -> compareVersions(v, installed) > 0 }
        val keep = versions.sortedWith { a, b -> compareVersions(b.second, a.second) }.firstOrNull()?.first
        return files.filter { it != keep }
    }

    /**
     * Reports other than [shown] that were already sent.
     */
    fun oldReports(reports: List<File>, shown: File?, sent: (File) -> Boolean): List<File> =
        reports.filter { it != shown && sent(it) }

    /**
     * Reports other than [shown] that can be pruned: anything older than [MAX_REPORT_AGE_MS] at
     * [now], sent or not, plus the sent ones past the newest [KEEP_SENT].
     */
    fun prunable(
        reports: List<File>,
        shown: File?,
        sent: (File) -> Boolean,
        now: Long,
    ): List<File> {
        val oldByAge = reports.filter { it != shown && now - it.lastModified() > MAX_REPORT_AGE_MS }
        val excessSent = reports
            .filter { it != shown && sent(it) }
            .sortedByDescending { it.lastModified() }
            .drop(KEEP_SENT)
        return (oldByAge + excessSent).distinct()
    }
}
