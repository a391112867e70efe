package net.dramevan.mobile.data

import android.content.Context
import android.os.Build
import android.os.Process
import net.dramevan.mobile.L10n
import net.dramevan.mobile.R

/**
 * Everything we can learn about the GTA:SA build, read from the
 * package manager, the APK splits and the ELF header of its native library —
 * from the original app, or from the pass-through copy when the app is not
 * installed.
 *
 * [abi] is the name of the directory the library sits in, not an Android API
 * level.
 *
 * A 32-bit build on a 64-bit phone that can still run 32-bit code needs the
 * 32-bit helper, unless it comes from the copy. Builds that cannot run here
 * yield [problem] instead.
 */
data class GtaBuild(
    val versionName: String,
    val versionCode: Long,
    /** ABI directory (e.g. "arm64-v8a"), the name of the library directory. */
    val abi: String,
    val library: String,
    /** Bitness of the native library; 0 when no library is found or it can't be read. */
    val elfBits: Int,
    val splits: List<String>,
    /** Support level resolved against the table; null when no library file was found. */
    val table: GtaTableMatch? = null,
    /** 64 as Process.is64Bit() sees it, else 32. */
    val hostBits: Int = if (Process.is64Bit()) 64 else 32,
    /** True when this phone can run 32-bit ARM code at all. */
    val phoneRuns32: Boolean = Build.SUPPORTED_32_BIT_ABIS.isNotEmpty(),
    val fromCopy: Boolean = false,
) {
    /**
     * Only a 32-bit library on a 64-bit process qualifies, and only where the phone still has
     * 32-bit ABIs; the copy case is excluded here because problemId rejects it outright.
     */
    val needs32BitHelper: Boolean
        get() = elfBits == 32 && hostBits == 64 && phoneRuns32 && !fromCopy

    /** True when [problemId] finds nothing wrong with this build. */
    val supported: Boolean get() = problemId() == null

    /** True when the build is usable but the table marks its support as partial. */
    val partly: Boolean get() = supported && table?.support == "partial"

    /** One line naming the build and, in brackets, how well the table matches
     *  it. */
    fun describe(): String {
        val how = if (fromCopy) ", loaded copy" else ""
        // elfBits of 0 means unknown, so no bitness is printed rather than " 0-bit".
        val bits = if (elfBits > 0) " $elfBits-bit" else ""
        val splitSuffix = if (splits.isEmpty()) ""
            else ", splits ${splits.joinToString()}"
        // An empty table key means the table has no entry for this build; "unrecognised" marks a
        // match that is not exact.
        val probe = table?.let {
            " [${it.key.ifEmpty { "no table entry" }}" +
                (if (it.exact) "" else ", unrecognised") + "]"
        }.orEmpty()
        return "GTA:SA $versionName ($versionCode)$how, $abi, $library$bits$splitSuffix$probe"
    }

    /** The table's line for this build, if there is a table match. */
    fun supportLine(): String? = table?.line

    fun problem(context: Context): String? {
        val id = problemId() ?: return null
        // Only the detailed unsupported message takes arguments: version name, library file name
        // and bitness, in that order.
        if (id == R.string.launch_gta_build_unsupported_detail) {
            return L10n.s(
                context,
                id,
                versionName,
                library,
                elfBits.toString()
            )
        }
        return L10n.s(context, id)
    }

    /**
     * Order matters: the first matching case wins, so a missing library is reported before any
     * bitness or table check.
     */
    fun problemId(): Int? = when {
        library == "none" ->
            R.string.launch_gta_no_files
        elfBits == 32 && hostBits == 64 && !phoneRuns32 ->
            R.string.launch_gta_32_on_64only
        elfBits == 32 && hostBits == 64 && fromCopy ->
            R.string.launch_gta_copy_32
        elfBits == 64 && hostBits == 32 ->
            R.string.launch_gta_64_on_32
        // A table match with an empty key or support "none" is unsupported even when the bitness
        // fits.
        table != null && (table.key.isEmpty() || table.support == "none") ->
            R.string.launch_gta_build_unsupported_detail
        // Without any table result only a 64-bit libGame.so is accepted.
        table == null && (library != "libGame.so" || elfBits != 64) ->
            R.string.launch_gta_build_unsupported
        else -> null
    }
}
