package net.dramevan.mobile.mods

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import java.io.FileNotFoundException

/**
 * Hands every mod over to the 32-bit helper through [ModHandover.AUTHORITY]: the call
 * [ModHandover.CALL_BUNDLE] packs them and answers the pack's id under [ModHandover.KEY_ID];
 * `content://<authority>/<id>` then reads that zip.
 */
class ModsProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != ModHandover.CALL_BUNDLE) return null
        // Every call packs again, and the id it returns names the pack that is current now.
        val (_, id) = ModHandover.pack(context!!)
        return Bundle().apply { putString(ModHandover.KEY_ID, id) }
    }

    /**
     * The uri must carry the id of the pack made by this same call.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val (zip, id) = ModHandover.pack(context!!)
        // A pack made before the mods changed is gone: the caller asks for a new id.
        if (uri.lastPathSegment != id || !zip.isFile) throw FileNotFoundException(uri.toString())
        // The file is opened read-only whatever mode is asked for.
        return ParcelFileDescriptor.open(zip, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String = "application/zip"

    /**
     * There is no table: queries return null and writes change nothing.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = 0
}
