/*
 * Imports the picked Uris through ModImport.importUris, passing true and ModCatalog.abiOf of
 * buildKey.
 */
package net.dramevan.mobile.ui.screens

import android.net.Uri
import net.dramevan.mobile.mods.ModCatalog
import net.dramevan.mobile.mods.ModImport

private suspend fun ModsModel.importPicked(uris: List<Uri>, buildKey: String): ModImport.Result =
    ModImport.importUris(ctx, uris, true, ModCatalog.abiOf(buildKey))
