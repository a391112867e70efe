package net.dramevan.mobile.data

import java.io.File

/**
 * Remembers one identification result for the current lib. The match is keyed on the file's path, size, mtime and
 * version name, so a lib that is replaced in place is identified again.
 *
 * Thread-safe: [match] is synchronized, and [identify] runs while the lock is held.
 *
 * @param identify the identification being memoised; receives the lib's path and the version name.
 */
class TableCache(private val identify: (String, String) -> GtaTableMatch?) {
    private var key: String? = null
    private var match: GtaTableMatch? = null

    @Synchronized
    fun match(lib: File, versionName: String): GtaTableMatch? {
        // The size and mtime are read on each call, so replacing the file or changing the version
        // name gives a new key.
        val freshKey = "${lib.path}|${lib.length()}|${lib.lastModified()}|$versionName"
        // A null result is also cached, so a failed identification is not retried until the key
        // changes.
        if (freshKey != key) {
            match = identify(lib.path, versionName)
            // The key is set only after identify returns, so if it throws, the next call tries
            // again.
            key = freshKey
        }
        return match
    }
}
