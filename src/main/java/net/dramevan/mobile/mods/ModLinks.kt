package net.dramevan.mobile.mods

import android.content.Context
import net.dramevan.mobile.L10n
import net.dramevan.mobile.R

/**
 * Pasted text to a link [ModDownload] can fetch: the first https link in it, with a Google Drive
 * share link turned into the file's download address.
 */
object ModLinks {

    sealed interface Link {
        data class Refused(val reason: String) : Link
        data class Direct(val url: String) : Link
    }

    /**
     * http links are matched too, so they can be refused with a message instead of being passed
     * over.
     */
    private val URL = Regex("""https?://\S+""")
    /**
     * Group 1 holds the id from a /file/d/ link and group 2 the one from an id= query; an id has
     * at least 10 characters.
     */
    private val DRIVE = Regex("""(?:drive|docs)\.google\.com/(?:file/d/([\w-]{10,})|\S*?[?&]id=([\w-]{10,}))""")

    /** The file id of a Drive link (share, open or download form), or null for any other link. */
    fun driveId(link: String): String? =
        DRIVE.find(link)?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }

    /** Drive's download address that skips the "can't scan this file" page. */
    fun driveConfirmed(id: String): String =
        "https://drive.google.com/uc?export=download&confirm=t&id=$id"

    fun normalize(context: Context, text: String): Link {
        val url = URL.find(text)?.value?.trimEnd('.', ',', ')', '"')
        if (url == null || !url.startsWith("https://")) {
            return Link.Refused(L10n.s(context, R.string.modsrc_dl_not_https))
        }
        val id = driveId(url) ?: return Link.Direct(url)
        // The address is built without confirm=t; driveConfirmed gives that form separately.
        return Link.Direct("https://drive.google.com/uc?export=download&id=$id")
    }
}
