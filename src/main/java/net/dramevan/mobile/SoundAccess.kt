package net.dramevan.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.util.Log
import net.dramevan.mobile.data.GtaSaDetector
import net.dramevan.mobile.game.SoundPack
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Access to the game's sound folders, as far as the launch screen needs it:
 * whether access has to be asked for, why the sounds are missing, and keeping
 * a granted folder.
 */
object SoundAccess {
    private const val TAG = "urphost"

    /**
     * The game folders whose access is accepted: its data folder and its OBB folder.
     */
    val FOLDERS = listOf(
        "Android/data/com.rockstargames.gtasa",
        "Android/obb/com.rockstargames.gtasa",
    )

    /**
     * Trees handed over during this process, counted by [grants] in addition
     * to the persisted permissions.
     */
    @JvmStatic
    val handedOver: MutableList<Uri> = CopyOnWriteArrayList()

    /**
     * Whether the folder picker can grant access to the game's folders on the
     * given SDK level (API 30 to 33).
     */
    fun pickerCanGrant(sdk: Int = Build.VERSION.SDK_INT): Boolean =
        30 <= sdk && sdk < 34

    /** The installer of GTA SA, for [fromPlayStore]. Null where it cannot be asked. */
    fun installer(context: Context): String? = runCatching {
        val pm = context.packageManager
        when {
            // Android 11 (R) replaced getInstallerPackageName with getInstallSourceInfo; either
            // may throw for an unknown package, giving null.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                pm.getInstallSourceInfo("com.rockstargames.gtasa").installingPackageName
            else -> @Suppress("DEPRECATION") pm.getInstallerPackageName("com.rockstargames.gtasa")
        }
    }.getOrNull()

    /** Whether the game was installed by the Play Store ([PLAY_STORE]). */
    fun fromPlayStore(context: Context): Boolean = installer(context) == PLAY_STORE

    /**
     * The readable trees, persisted or handed over, whose document id ends with
     * one of [FOLDERS].
     */
    fun grants(context: Context): List<Uri> =
        (context.contentResolver.persistedUriPermissions
            .filter { it.isReadPermission }
            .map { it.uri } + handedOver)
            .distinct()
            .filter { tree ->
                val doc = runCatching { DocumentsContract.getTreeDocumentId(tree) }
                    .getOrNull()
                // Matching the id's end accepts a tree on any volume prefix, such as
                // "primary:Android/data/com.rockstargames.gtasa".
                doc != null && FOLDERS.any { doc.endsWith(it) }
            }

    fun needsGrant(context: Context): Boolean {
        // Complete sounds need no access, so this check runs before any detection or installer
        // lookup.
        if (SoundPack.complete(context)) return false
        // No game found: there is nothing to grant access to.
        val gta = GtaSaDetector.build(context) ?: return false
        // A copied or Play Store game is not fixed by granting access.
        if (gta.fromCopy || fromPlayStore(context)) return false

        // Only ask where the picker can actually grant the folder.
        if (!pickerCanGrant()) return false
        // With every other reason ruled out, ask only when no readable game folder is persisted or
        // handed over yet.
        return grants(context).isEmpty()
    }

    /**
     * The initial directory suggested to the picker; the first of [FOLDERS] by default.
     */
    fun initialUri(folder: String = FOLDERS[0]): Uri =
        DocumentsContract.buildDocumentUri(
            "com.android.externalstorage.documents",
            "primary:$folder",
        )

    /**
     * The text explaining why the sounds are missing.
     */
    fun reason(
        context: Context,
        gta: Boolean,
        play: Boolean,
        canGrant: Boolean,
    ): String = L10n.s(
        context,
        when {
            // Order matters: a missing game outranks Play Store, which outranks a grantable
            // folder.
            !gta -> R.string.launch_sound_why_no_gta
            play -> R.string.launch_sound_why_play
            canGrant -> R.string.launch_sound_why_grant
            else -> R.string.launch_sound_why_not_found
        },
    )

    /**
     * Make the picked directory a persisted read access.
     */
    fun keep(context: Context, tree: Uri) {
        // A failed persist is only logged, so the caller gets no error.
        runCatching {
            context.contentResolver.takePersistableUriPermission(
                tree, Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }.onFailure { Log.w(TAG, "sounds: can't keep access to $tree: ${it.message}") }

        // Logged even when keeping failed; getTreeDocumentId throws if tree is not a tree URI.
        Log.i(TAG, "sounds: folder granted: ${DocumentsContract.getTreeDocumentId(tree)}")
    }

    /** Google Play's installer package, which [fromPlayStore] checks for. */
    private const val PLAY_STORE = "com.android.vending"

    /** The external storage documents provider. */
    private const val STORAGE_DOCS = "com.android.externalstorage.documents"
}
