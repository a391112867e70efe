package net.dramevan.mobile.files

import java.io.File
import java.io.IOException
import java.util.zip.CRC32

/**
 * The downloaded models and textures (*.dff / *.txd), cached per server in <host>_<port> folders.
 *
 * A cached file is named after the CRC32 of its contents, so a file whose name and contents still
 * match has arrived intact, and damage can be found by comparing the two.
 */
object ModelCache {

    /** host_port -> the folder holding that server's models. */
    data class Server(val dirName: String, val dir: File, val files: Int, val bytes: Long) {
        /** "host:port", or the raw folder name if it doesn't end in a port. */
        val label: String get() = label(dirName)
    }

    /** Result of [verify]: every cached file checked against the CRC32 its name promises. */
    data class Scan(
        val servers: List<Server>,
        val bad: List<File>,      // zero bytes, or CRC is failed
        val stray: List<File>,    // names that aren't a CRC name
        val checked: Int,
    )

    /**
     * Splits at the last underscore, so a host containing underscores keeps them: "my_host_7777"
     * becomes "my_host:7777". An empty suffix passes the digit check, so "host_" becomes "host:".
     */
    fun label(dirName: String): String {
        val underscore = dirName.lastIndexOf('_')
        if (underscore <= 0 || dirName.substring(underscore + 1).any { !it.isDigit() }) return dirName
        return dirName.substring(0, underscore) + ":" + dirName.substring(underscore + 1)
    }

    /**
     * A missing or unlistable root gives an empty list. Only plain files directly inside each
     * folder are counted; nested folders are ignored.
     */
    fun servers(cacheRoot: File): List<Server> =
        (cacheRoot.listFiles() ?: emptyArray())
            .filter { it.isDirectory }
            .map { dir ->
                val files = dir.listFiles()?.filter { it.isFile } ?: emptyList()
                Server(dir.name, dir, files.size, files.sumOf { it.length() })
            }
            // Largest cache first.
            .sortedByDescending { it.bytes }

    /**
     * Lowercase hex only, exactly eight digits, so "ABCD1234.dff" or "abc.dff" is treated as
     * stray.
     */
    private val NAME = Regex("""^([0-9a-f]{8})\.(dff|txd)$""")

    /** What this file's name promises, if it's a model name at all. Strays promise nothing. */
    fun expectedCrc(name: String): Long? = NAME.matchEntire(name)?.groupValues?.get(1)?.toLong(16)

    /** Unsigned CRC32 of the file's contents, or null if it can't be read. */
    fun crc32(file: File): Long? = try {
        // Reads in 64 KiB chunks so large archives never need to fit in memory.
        val crc = CRC32()
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buf)
                if (read < 0) break
                crc.update(buf, 0, read)
            }
        }
        // CRC32.value is already unsigned in a Long, matching the name parsed with toLong(16),
        // e.g. "ffffffff" -> 4294967295.
        crc.value
    } catch (e: IOException) {
        null // unreadable counts as damage
    }

    /** Check every cached file. Reads the whole cache, so call off the main thread; `progress` is (done, total). */
    fun verify(cacheRoot: File, progress: (Int, Int) -> Unit = { _, _ -> }): Scan {
        val servers = servers(cacheRoot)
        // Files are listed again rather than taken from servers(), so the count may differ if the
        // cache changes in between.
        val files = servers.flatMap { it.dir.listFiles()?.filter { f -> f.isFile } ?: emptyList() }
        val bad = ArrayList<File>()
        val stray = ArrayList<File>()
        files.forEachIndexed { index, file ->
            val expected = expectedCrc(file.name)
            when {
                expected == null -> stray.add(file)
                // Checked before reading so empty files skip the CRC; an empty file's CRC32 is 0,
                // which "00000000.dff" would otherwise pass.
                file.length() == 0L -> bad.add(file)
                // A null CRC from an unreadable file never equals the expected value, so it lands
                // in bad.
                crc32(file) != expected -> bad.add(file)
            }
            // Called once per file, including strays, so done reaches total exactly.
            progress(index + 1, files.size)
        }
        return Scan(servers, bad, stray, files.size)
    }
}
