package net.dramevan.mobile.ui.screens

import net.dramevan.mobile.game.Mods

private suspend fun ModsModel.refreshData(): Triple<List<Mods.Mod>, Boolean, Boolean> {
    // Folders are made and tidied before anything is read back for listing.
    Mods.makeFolders(ctx)
    Mods.tidy(ctx)
    return Triple(Mods.listAll(ctx), Mods.loadMods(ctx), Mods.crashNotice(ctx))
}
