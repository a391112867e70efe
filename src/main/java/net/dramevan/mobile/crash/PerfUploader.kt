package net.dramevan.mobile.crash

import java.io.File

/**
 * Sends the performance batches the game's native recorder keeps in [dir] to the report
 * endpoint, oldest first, deleting each one that went through.
 */
object PerfUploader {
    private const val PERF_URL = "https://reports.launcher-api.example/api/perf"

    @JvmStatic
    fun dir(filesDir: File): File = File(filesDir, "perf").apply { mkdirs() }

    /** Finished batches: the recorder writes a batch under `.part` until it is complete. */
    private fun batches(dir: File): List<File> =
        dir.listFiles { f -> f.isFile && !f.name.endsWith(".part") }.orEmpty()
            .sortedWith(compareBy({ it.lastModified() }, { it.name }))

    /** Sends up to [max] batches; stops at the first failure. Returns how many went. */
    @JvmStatic
    fun uploadPending(dir: File, max: Int = 3): Int {
        var sent = 0
        for (batch in batches(dir).take(max)) {
            if (!CrashUploader.post(PERF_URL, batch, "application/json; charset=utf-8")) break
            batch.delete()
            sent++
        }
        return sent
    }

    /** Drops every kept batch. */
    @JvmStatic
    fun clear(dir: File) {
        dir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
