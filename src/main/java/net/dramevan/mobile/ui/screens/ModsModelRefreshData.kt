/*
 * Makes folders and tidies first, then reads the mod list, load flag and crash marker.
 */
package net.dramevan.mobile.ui.screens

import net.dramevan.mobile.game.Mods

internal suspend fun ModsModel.refreshData(): Triple<List<Mods.Mod>, Boolean, Boolean> {
    Mods.makeFolders(ctx)
    Mods.tidy(ctx)
    return Triple(Mods.listAll(ctx), Mods.loadMods(ctx), Mods.takeCrashMarker(ctx))
}
