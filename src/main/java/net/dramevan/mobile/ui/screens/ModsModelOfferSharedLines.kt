/*
 * Builds one display line per shared Uri, keeping the input order.
 */
package net.dramevan.mobile.ui.screens

import android.net.Uri
import net.dramevan.mobile.files.humanBytes

internal suspend fun ModsModel.offerSharedLines(uris: List<Uri>): List<String> =
    uris.map { u ->
        val (name, size) = nameAndSize(u)
        // A size of zero or less drops the size part, so size 0 yields just the name.
        if (size > 0) "$name, ${humanBytes(size)}" else name
    }
